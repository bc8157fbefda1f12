/*
 * Describes a named custom event with free-form parameters for a session and level, serialized to
 * JSON under code "ce" and to an indented string for logs.
 */
package report

import event.Event
import org.json.JSONArray
import org.json.JSONObject

data class CustomEvent(
    val level: Int,
    val sessionId: Long,
    val name: String,
    val parameters: Map<String, Any?>?,
    val inProgress: List<String>?
) : Event {
    override val code = "ce"

    private val timestamp = System.currentTimeMillis()

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            accumulate("sessionId", sessionId)
            accumulate("name", name)
            // Unlike PeopleEvent, a null or empty map omits the parameters key. Values are passed
            // to org.json as they are, so a null value leaves its key out and a NaN or infinite
            // double throws JSONException.
            parameters?.takeIf { it.isNotEmpty() }?.let { params ->
                val param = JSONObject()
                params.forEach {
                    param.accumulate(
                        it.key, it.value
                    )
                }
                accumulate("parameters", param)
            }
            inProgress?.takeIf { it.isNotEmpty() }?.let { inProg ->
                val inProgressArray = JSONArray()
                inProg.forEach { inProgressArray.put(it) }
                accumulate("inProgress", inProgressArray)
            }
        }.toString()

    override fun toString(): String {
        return buildString {
            append("\n\t code: $code\n")
            append("\t timestamp: $timestamp\n")
            append("\t level: $level\n")
            append("\t sessionId: $sessionId\n")
            append("\t name: $name\n")
            parameters?.takeIf { it.isNotEmpty() }?.let { params ->
                append("\t parameters: \n")
                // map is used only for its side effect of appending; entries with an empty key are
                // skipped here but still appear in json.
                params.entries.map {
                    if (it.key.isNotEmpty()) {
                        append("\t\tparameter key: ${it.key} value: ${it.value} \n")
                    }
                }
            }
            // Like the parameters block, a null or empty list prints nothing.
            inProgress?.takeIf { it.isNotEmpty() }?.let { inProg ->
                append("\t inProgress: $inProg\n")
            }
        }
    }
}
