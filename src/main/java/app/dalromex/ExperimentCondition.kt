/*
 * Describes one experiment condition: an event code, a path of keys, a condition kind, a
 * comparison and a mutable checked flag. toJson turns it into a JSON object, with the comparison
 * nested under its own key and value fields.
 */
package app.dalromex

import org.json.JSONArray
import org.json.JSONObject

data class ExperimentCondition(
    var eventCode: String = "",
    val searchPath: MutableList<String> = ArrayList(),
    var conditionsType: ConditionType,
    var comparison: ConditionComparison,
    var isChecked: Boolean = false
) {
    /**
     * Every key is added once to a fresh object, so accumulate stores single values rather than
     * arrays; isChecked is left out of the output.
     */
    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.accumulate("code", eventCode)
        // An empty searchPath still yields an empty array under searchPath.
        val pathArr = JSONArray()
        searchPath.forEach { part ->
            pathArr.put(part)
        }
        obj.accumulate("searchPath", pathArr)
        obj.accumulate("conditionsType", conditionsType)
        val objCond = JSONObject()
        objCond.accumulate("key", comparison.key)
        objCond.accumulate("value", comparison.value)
        obj.accumulate("comparison", objCond)
        return obj
    }

    override fun toString(): String =
        "Condition(eventCode=$eventCode, searchPath=$searchPath, conditionsType=$conditionsType, " +
            "comparison=$comparison, isChecked=$isChecked)"
}
