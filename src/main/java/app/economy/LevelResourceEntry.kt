/*
 * Stores a per-user resource amount of a given ResourceType as a database row model, shaped like
 * the currency accrual row but without source and timestamp. toList feeds stored values out,
 * Columns describes five selectable columns, and updateData writes incoming parameters back. Only
 * name and amount are read back from updates.
 */
package app.economy

import app.event.query.EventValue.LongValue
import app.event.query.EventValue.StringValue
import app.event.query.TextType
import app.event.query.LongType
import app.event.query.SelectParameter
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.IDeleteByUserId
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName

class LevelResourceEntry(
        override var idKey: Long,
        override var userId: Long,
        val type: ResourceType,
        var name: String,
        var amount: Long
) : DbModel(), IDeleteByUserId {

    /**
     * type is stored as its numeric value, so Earned, Bought and Spent become 0, 1 and 2.
     */
    override fun toList(): List<EventParam> {
        return listOf(
                EventParam("userId", LongValue(userId)),
                EventParam("type", LongValue(type.value.toLong())),
                EventParam("name", StringValue(name)),
                EventParam("amount", LongValue(amount))
        )
    }

    /**
     * Lists "_id" first, a column that toList never writes.
     */
    class Columns {
        fun columns(): List<SelectParameter> {
            return listOf(
                    SelectParameter("_id", LongType),
                    SelectParameter("userId", LongType),
                    SelectParameter("type", LongType),
                    SelectParameter("name", TextType),
                    SelectParameter("amount", LongType)
            )
        }
    }

    companion object {
        val columns = Columns()
    }

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return columns.columns()
    }

    /**
     * Changes are first written into a fresh list from toList, skipping entries whose value
     * already matches; names not in that list are dropped. userId and type appear in the list but
     * are not copied back, so an update carrying either leaves that field as it was.
     */
    override fun updateData(eventParams: List<EventParam>) {
        // Take over changed values, then read them back into the fields
        val paramMap = toList()
        eventParams.forEach { eventParam ->
            paramMap.find {
                it.name == eventParam.name
                        && it.value != eventParam.value
            }?.value = eventParam.value
        }

        containsName(paramMap, "name")?.let {
            name = (it.value as StringValue).value
        }
        // Throws on the cast if the incoming amount is not a LongValue.
        containsName(paramMap, "amount")?.let {
            amount = (it.value as LongValue).value
        }
    }


    override fun toString(): String {
        return "\t\t \n" +
                "\tuserId:" + userId + "\n" +
                "\ttype:" + type + "\n" +
                "\tname:" + name + "\n" +
                "\tamount:" + amount
    }

    override fun hashCode(): Int {
        var result: Int = idKey.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + amount.hashCode()
        return result
    }

    /**
     * Compares all five fields including idKey, matching the fields that hashCode folds.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is LevelResourceEntry) {
            return false
        }

        if (idKey != other.idKey) {
            return false
        }
        if (userId != other.userId) {
            return false
        }
        if (type != other.type) {
            return false
        }
        if (name != other.name) {
            return false
        }
        if (amount != other.amount) {
            return false
        }
        return true
    }
}
