/*
 * Reformats a JSON string as indented text by reparsing it with Gson, keeping null members and
 * leaving HTML characters unescaped.
 */
package com.eltenix.analytics.internal.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

internal object JsonPretty {
    private val gson: Gson = GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create()

    fun toPrettyJson(json: String): String =
        gson.toJson(JsonParser.parseString(json))
}
