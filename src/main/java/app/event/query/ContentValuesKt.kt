/*
 * Turns a list of named event values into ContentValues entries, one key per parameter name,
 * picking the put overload that fits each value variant so the nullable variants can store null.
 */
package app.event.query

import android.content.ContentValues

import com.eltenix.analytics.internal.storage.EventParam

/**
 * Changes the receiver in place and returns it for chaining; a repeated name overwrites the
 * earlier entry, and an empty list returns it unchanged.
 */
internal fun ContentValues.fillContentValues(params: List<EventParam>): ContentValues {
    params.forEach {
        when (val value = it.value) {
            is EventValue.IntValue -> put(it.name, value.value)
            is EventValue.LongValue -> put(it.name, value.value)
            is EventValue.DoubleValue -> put(it.name, value.value)
            is EventValue.BooleanValue -> put(it.name, value.value)
            is EventValue.StringValue -> put(it.name, value.value)
            is EventValue.IntOrNullValue -> put(it.name, value.value)
            is EventValue.LongOrNullValue -> put(it.name, value.value)
            is EventValue.DoubleOrNullValue -> put(it.name, value.value)
            is EventValue.StringOrNullValue -> put(it.name, value.value)
        }
    }
    return this
}
