/*
 * Describes one experiment condition: an event code, a path of keys, a condition kind, a
 * comparison and a mutable checked flag. toJson turns it into a JSON object, with the comparison
 * nested under its own key and value fields.
 */
package app.dalromex

import org.json.JSONArray
import org.json.JSONObject

data class ExperimentCondition(
    var key: String = "",
    val path: MutableList<String> = ArrayList(),
    var type: ConditionType,
    var comparison: ConditionComparison,
    var checked: Boolean = false
) {
    /**
     * Every key is added once to a fresh object, so accumulate stores single values rather than
     * arrays; checked is left out of the output.
     */
    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.accumulate("code", key)
        // An empty path still yields an empty array under searchPath.
        val pathArr = JSONArray()
        path.forEach { part ->
            pathArr.put(part)
        }
        obj.accumulate("searchPath", pathArr)
        obj.accumulate("conditionsType", type)
        val objCond = JSONObject()
        objCond.accumulate("key", comparison.operator)
        objCond.accumulate("value", comparison.value)
        obj.accumulate("comparison", objCond)
        return obj
    }

    override fun toString(): String =
        "Condition(key=$key, path=$path, type=$type, " +
            "comparison=$comparison, checked=$checked)"
}
