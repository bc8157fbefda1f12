/*
 * Holds one record's parameters; findValue returns the first matching name's value, or null.
 */
package app.event.query

import com.eltenix.analytics.internal.storage.EventParam

data class SelectRecords(
        val data: List<EventParam>
) {

    fun findValue(name: String) = data.find { it.name == name }?.value
}
