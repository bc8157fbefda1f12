/*
 * Extension checks on org.json objects, and parsing of JSON strings, whose error messages refer to
 * purchases. Failures are logged with Validator.methodOccurred prefixes and reported as false or
 * null rather than thrown.
 */
@file:JvmName("ValidatorKt")

package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun JSONObject.hasRequiredKeys(method: String, jsonKey: String): Boolean {
    if (!has(jsonKey)) {
        Logger.error("${Validator.methodOccurred(method)}\n\tPurchase $this not contains [$jsonKey] key.")
        return false
    }
    return true
}

fun JSONObject.notNullOrEmpty(method: String, jsonKey: String): Boolean {
    // isNull is true for a missing key and for JSON null, so both log as nil. Other values are
    // stringified, so a number 0 becomes "0" and passes.
    val objStr = if (isNull(jsonKey)) null else get(jsonKey).toString()
    if (!Validator.notNullOrEmpty(method, jsonKey, objStr)) {
        return false
    }
    return true
}

fun List<JSONObject>.hasEmptyObj(): Boolean {
    // An empty list gives false.
    return this.any { it.keys().asSequence().none() }
}

// Only the first key of the first non-empty object decides the result.
fun List<JSONObject>.containsOnlyStringValues(method: String): Boolean {
    // The return false statements exit the whole function, not just the lambda. A list that is
    // empty, or holds only keyless objects, yields false.
    return this.any {
        val key = it.keys()
        if (key.hasNext()) {
            val k = key.next()
            val v = it[k]
            if (v is JSONArray) {
                // Every element must be a String; an empty array passes.
                for (i in 0 until v.length()) {
                    if (v[i] !is String) {
                        Logger.error("${Validator.methodOccurred(method)}\n\tKey [$k] of $it has not string format value.", null)
                        return false
                    }
                }
                true
            } else return if (v !is String) {
                Logger.error("${Validator.methodOccurred(method)}\n\tKey [$k] of $it has not string format value.", null)
                false
            } else true
        } else false
    }
}

fun List<String>.convertToJsonList(methodExecutor: String): List<JSONObject>? {
    val arr: MutableList<JSONObject> = mutableListOf()
    var item = ""
    try {
        for (element in this) {
            // item keeps the element being parsed so the error can name it; one bad element
            // discards everything parsed so far.
            item = element
            arr.add(JSONObject(element))
        }
    } catch (ex: JSONException) {
        Logger.error("${Validator.methodOccurred(methodExecutor)}\n\tPurchase [$item] has invalid json format.", null)
        return null
    }

    return arr
}
