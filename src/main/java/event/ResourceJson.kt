/*
 * Converts Resources maps to JSON objects and attaches them to a parent only when non-empty.
 */
package event

import org.json.JSONObject

fun Resources.toJson(): JSONObject {
    val jsonObject = JSONObject()
    for ((key, value) in resource) {
        jsonObject.accumulate(key, value)
    }
    return jsonObject
}

fun putResources(name: String, resources: Resources?, parentJson: JSONObject) {
    val res = resources?.toJson()
    // A null or empty map adds nothing.
    if (res != null && res.length() > 0) {
        parentJson.accumulate(name, res)
    }
}
