/*
 * One stored event of a user (table events): its code and its JSON, kept until a report packs it.
 */
package com.eltenix.analytics.internal.domain

import app.event.query.NullableTextType
import app.event.query.EventValue
import app.event.query.TextType
import app.event.query.LongType
import app.event.query.SelectParameter
import app.event.query.SelectRecords
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName

/**
 * idKey defaults to -1 until a row key is set; code may be null and sits in a nullable text
 * column, while eventJson may not.
 */
data class EventObject(
    override var idKey: Long = -1,
    var userId: Long,
    var code: String?,
    var eventJson: String
) : DbModel() {

    /**
     * The stored columns without _id, which is carried in idKey; columnsTypes adds _id for
     * selects.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", EventValue.LongValue(userId)),
        EventParam("code", EventValue.StringOrNullValue(code)),
        EventParam("eventJson", EventValue.StringValue(eventJson))
    )

    override fun updateData(eventParams: List<EventParam>) {
        // Incoming values merge into a copy of the current columns: a parameter whose name matches
        // and whose value differs replaces that value, while _id and unknown names change nothing.
        val current = toList()
        for (new in eventParams) {
            current.firstOrNull { old -> old.name == new.name && old.value != new.value }?.value = new.value
        }
        // Fields are read back from the merged list; a value of another kind than toList uses
        // makes the cast throw.
        current.containsName("userId")?.apply { this@EventObject.userId = (this.value as EventValue.LongValue).value }
        current.containsName("code")?.apply { this@EventObject.code = (this.value as EventValue.StringOrNullValue).value }
        current.containsName("eventJson")?.apply { this@EventObject.eventJson = (this.value as EventValue.StringValue).value }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

    companion object {
        /**
         * Builds an event from a selected row by column name; each column must be present with the
         * kind columnsTypes gives, or the cast throws, and a row with _id 7, userId 3 and a null
         * code gives EventObject(7, 3, null, eventJson).
         */
        fun init(records: SelectRecords): DbModel = EventObject(
            (records.findValue("_id") as EventValue.LongValue).value,
            (records.findValue("userId") as EventValue.LongValue).value,
            (records.findValue("code") as EventValue.StringOrNullValue).value,
            (records.findValue("eventJson") as EventValue.StringValue).value
        )

        /**
         * A new list on each read; init looks columns up by name, so this order is not relied on
         * there.
         */
        val columnsTypes: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", LongType),
                SelectParameter("userId", LongType),
                SelectParameter("code", NullableTextType),
                SelectParameter("eventJson", TextType)
            )
    }
}
