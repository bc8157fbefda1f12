/*
 * Maps a stored people record to and from database rows. The companion lists the column names and
 * types, and toList turns the current fields into named, typed values for writing. updateData
 * folds incoming values into that list and copies them back into the fields. The written json
 * value comes from the properties map, not the json field, so updateData refreshes the json field
 * from properties unless an incoming json value replaces it.
 */
package people

import app.event.query.EventValue
import app.event.query.BoolType
import app.event.query.TextType
import app.event.query.LongType
import app.event.query.SelectParameter
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import org.json.JSONArray

internal data class PeopleCard(
    override var idKey: Long = -1,
    var userId: Long = -1,
    var json: String = "",
    var properties : MutableMap<String, PeopleParameter> = mutableMapOf(),
    var changedKeys : MutableList<String> = mutableListOf(),
    var updated: Boolean = false,
    var cleared: Boolean = false
) : DbModel() {

    // Column layout of the stored people card
    companion object {
        /**
         * Has six columns including "_id", while toList yields five entries and leaves the id to
         * the idKey field.
         */
        fun getColumns(): List<SelectParameter> {
            return listOf(
                SelectParameter("_id", LongType.instance),
                SelectParameter("userId", LongType.instance),
                SelectParameter("json", TextType.instance),
                SelectParameter("changedKeys", TextType.instance),
                SelectParameter("updated", BoolType.instance),
                SelectParameter("cleared", BoolType.instance),
            )
        }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return getColumns()
    }

    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("userId", EventValue.LongValue(userId)),
            EventParam("json", EventValue.StringValue(properties.toJson())),
            EventParam("changedKeys", EventValue.StringValue(JSONArray().apply {
                // Joined into a JSON array string, so keys a and b are stored as the text
                // ["a","b"].
                changedKeys.forEach { put(it) }
            }.toString())),
            EventParam("updated", EventValue.BooleanValue(updated)),
            EventParam("cleared", EventValue.BooleanValue(cleared)),
        )
    }

    // Merges the given values into this card's parameters and copies them back into the fields
    override fun updateData(eventParams: List<EventParam>) {
        // Built from the current fields, so names absent from eventParams keep their present
        // values. An incoming entry replaces only the first entry of the same name whose value
        // differs. Example: with updated=false, an incoming updated=true changes the entry and
        // then the field to true, while userId stays as it was.
        val params = toList()
        eventParams.forEach { param ->
            params.firstOrNull {
                it.name == param.name && it.value != param.value
            }?.let {
                it.value = param.value
            }
        }
        // Each cast expects the entry to hold the matching EventValue subtype; an incoming value
        // of another subtype throws ClassCastException here.
        params.containsName("userId")?.let {
            userId = (it.value as EventValue.LongValue).value
        }
        params.containsName("json")?.let {
            json = (it.value as EventValue.StringValue).value
        }
        params.containsName("userId")?.let {
            userId = (it.value as EventValue.LongValue).value
        }
        params.containsName("updated")?.let {
            updated = (it.value as EventValue.BooleanValue).value
        }
        params.containsName("cleared")?.let {
            cleared = (it.value as EventValue.BooleanValue).value
        }
    }
}
