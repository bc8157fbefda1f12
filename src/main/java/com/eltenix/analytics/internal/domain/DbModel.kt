/*
 * Base contract for stored rows: a numeric row key, plus conversion of the row's data to and from
 * named event parameters.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import app.event.query.SelectParameter

abstract class DbModel {
    abstract var idKey: Long

    fun updateKey(key: Long) {
        idKey = key
    }

    abstract fun updateData(eventParams: List<EventParam>)

    abstract fun toList(): List<EventParam>

    abstract fun getModelColumnsTypes(): List<SelectParameter>

    /**
     * Builds the list on every call, so it checks current property values.
     */
    fun containsEventParam(eventParam: EventParam): Boolean = this.toList().contains(eventParam)
}
