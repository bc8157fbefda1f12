/*
 * Describes events to exclude and renders that rule as a JSON object.
 */
package com.eltenix.analytics.internal.backend

import org.json.JSONArray
import org.json.JSONObject

data class ExcludeEvents(
    val version: Long = -1L,
    val all: Boolean? = null,
    val eventsList: Map<String, List<Any>>?
) {

    /**
     * version is always written, -1 by default, while all and events are written only when
     * non-null. Each list becomes a JSON array under its key, so key a with [1,2] gives
     * "events":{"a":[1,2]}.
     */
    fun getJson(): JSONObject {
        return JSONObject().also { obj ->
            obj.accumulate("version", version)
            all?.let { obj.accumulate("all", all) }
            eventsList?.let {
                val jsonObject = JSONObject()
                it.entries.forEach { entry ->
                    jsonObject.accumulate(entry.key, JSONArray(entry.value))
                }
                obj.accumulate("events", jsonObject)
            }
        }
    }

}
