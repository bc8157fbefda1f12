/*
 * Keeps a single UUID as a database row, exposed as one "uuid" parameter. updateData applies
 * incoming parameters to it, and init rebuilds an instance from records selected with
 * columnsTypes.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import app.event.query.EventValue
import app.event.query.TextType
import app.event.query.LongType
import app.event.query.SelectParameter
import app.event.query.SelectRecords

/**
 * Db model holding a stored UUID
 *
 * @property elteNixUUID UUID
 */
data class ElteNixUuid(
    override var idKey: Long = -1,
    var elteNixUUID: String
) : DbModel() {

    override fun toList(): List<EventParam> = listOf(
        EventParam("uuid", EventValue.StringValue(elteNixUUID))
    )

    /**
     * Changes only a fresh list from toList, then copies the "uuid" entry back to the property;
     * other names are ignored, and a value that is not a StringValue makes the cast throw.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val current = toList()
        for (new in eventParams) {
            val param = current.firstOrNull { old ->
                old.name == new.name && old.value != new.value
            }
            param?.value = new.value
        }

        current.containsName("uuid")?.apply { this@ElteNixUuid.elteNixUUID = (this.value as EventValue.StringValue).value }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

    companion object {
        /**
         * idKey comes from the _id column; either cast throws if the record holds another value
         * variant.
         */
        fun init(records: SelectRecords): DbModel = ElteNixUuid(
            idKey = (records.findValue("_id") as EventValue.LongValue).value,
            elteNixUUID = (records.findValue("uuid") as EventValue.StringValue).value
        )

        val columnsTypes: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", LongType),
                SelectParameter("uuid", TextType)
            )
    }
}
