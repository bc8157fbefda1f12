/*
 * Holds one stored tutorial progress row, the user and the step reached, and converts it to and
 * from the name/value parameter lists and column descriptions used by the storage layer.
 * updateData merges incoming parameters into a fresh copy of toList and then reads the fields back
 * from that copy.
 */
package app.tutorial

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName

import app.event.query.EventValue.IntValue
import app.event.query.EventValue.LongValue
import app.event.query.LongType
import app.event.query.SelectParameter
import app.event.query.IntType

internal class TutorialMark : DbModel {
    var id: Long = 0
    var userId: Long = 0
    var step: Int = 0

    constructor(id: Long, userId: Long, step: Int){
        this.id = id
        this.userId = userId
        this.step = step
    }

    override var idKey: Long
        get() = id
        set(id) {
            this.id = id
        }

    /**
     * The id is left out here. It is read and written through idKey.
     */
    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("userId", LongValue(userId)),
            EventParam("step", IntValue(step))
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return ColumnTypes.buildColumns()
    }

    override fun updateData(eventParams: List<EventParam>) {
        val currentParams = this.toList()

        // Each incoming parameter overwrites the same-named entry in the copy. Names that match
        // nothing are ignored, and a name repeated in eventParams ends with its last value.
        // Example: with step 1 and input [step=3], the step entry becomes 3 and userId keeps its
        // value.
        for (i in eventParams.indices) {
            val newParam = eventParams[i]

            for (j in currentParams.indices) {
                val oldParam = currentParams[j]
                if (oldParam.name == newParam.name && oldParam.value != newParam.value) {
                    oldParam.value = newParam.value
                    break
                }
            }
        }

        // The fields change only here, from the updated copy. The casts expect userId as a
        // LongValue and step as an IntValue and throw ClassCastException if an incoming parameter
        // carries another type.
        var p = containsName(currentParams, "userId")
        if (p != null) {
            userId = (p.value as LongValue).value
        }

        p = containsName(currentParams, "step")
        if (p != null) {
            step = (p.value as IntValue).value
        }
    }

    companion object ColumnTypes {
        fun buildColumns(): List<SelectParameter> {
            // _id stands for the id read and written through idKey.
            return listOf(
                SelectParameter("_id", LongType),
                SelectParameter("userId", LongType),
                SelectParameter("step", IntType)
            )
        }
    }
}
