/*
 * Converts one experiment state between its fields and the storage layer's named parameters.
 * toList gives the four stored columns, updateData merges incoming parameters back into the
 * fields, and columnTypes lists the columns a select returns. The group marker travels as JSON
 * text in involvement, written by toList and parsed by updateData, so both sides must use the same
 * id and group keys.
 */
package app.dalromex

import app.event.query.NullableTextType
import app.event.query.EventValue.BooleanValue
import app.event.query.EventValue.LongValue
import app.event.query.EventValue.StringOrNullValue
import app.event.query.BoolType
import app.event.query.LongType
import app.event.query.SelectParameter
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import org.json.JSONObject

/**
 * One user's state for one experiment (a row of abTestExperimentsState): whether the user may
 * still take part (runAbility) and the applied group, stored as `{"id","group"}` in involvement.
 */
internal data class AbTestExperimentState(
    var id: Long = -1,
    var userId: Long = -1,
    var experimentId: Long = -1,
    var runAbility: Boolean = true,
    var marker: ExperimentMarker? = null
) : DbModel() {

    /**
     * A new list is built on each read; it adds _id to the four columns toList writes, so a select
     * also returns the row key.
     */
    companion object {
        val columnTypes: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", LongType),
                SelectParameter("userId", LongType),
                SelectParameter("experimentId", LongType),
                SelectParameter("runAbility", BoolType),
                SelectParameter("involvement", NullableTextType)
            )
    }

    /**
     * idKey only reads and writes id, so the storage layer and the data class share one number.
     */
    override var idKey: Long
        get() = id
        set(key) {
            id = key
        }

    override fun updateData(eventParams: List<EventParam>) {
        // The current fields become parameters, and each incoming parameter overwrites the one
        // with the same name; _id and unknown names find no match and change nothing.
        with(toList()) {
            eventParams.forEach { newParam ->
                firstOrNull { p -> p.name == newParam.name }?.value = newParam.value
            }
            // Each field is read back from the merged list; an incoming value of another kind than
            // toList uses (LongValue, BooleanValue, StringOrNullValue) makes the cast throw.
            containsName(this, "userId")?.let { userId = (it.value as LongValue).value }
            containsName(this, "experimentId")?.let { experimentId = (it.value as LongValue).value }
            containsName(this, "runAbility")?.let { runAbility = (it.value as BooleanValue).value }
            containsName(this, "involvement")?.let {
                // A null involvement clears the marker; otherwise getLong and getString throw
                // unless both keys are present, and an id of 5 with group B gives
                // ExperimentMarker(5, "B").
                marker = (it.value as StringOrNullValue).value?.let { json ->
                    JSONObject(json).let { obj -> ExperimentMarker(obj.getLong("id"), obj.getString("group")) }
                }
            }
        }
    }

    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", LongValue(userId)),
        EventParam("experimentId", LongValue(experimentId)),
        EventParam("runAbility", BooleanValue(runAbility)),
        EventParam("involvement", StringOrNullValue(marker?.let {
            // A missing marker is stored as a null involvement; a marker (5, "B") becomes a JSON
            // object with id 5 and group B, the form updateData reads back.
            JSONObject().put("id", it.id).put("group", it.group).toString()
        }))
    )

    override fun getModelColumnsTypes(): List<SelectParameter> = columnTypes
}
