/*
 * Captures a snapshot of people properties for a session and level, and serializes it to JSON
 * under code "pl", with a readable string form for logs. Each typed parameter is unwrapped to its
 * plain value when written, and the optional inProgress names are attached as an array.
 */
package people

import event.Event
import org.json.JSONArray
import org.json.JSONObject

data class PeopleEvent(
    val level: Int,
    val sessionId: Long,
    val parameters: Map<String, PeopleParameter>?,
    val inProgress: List<String>?
) : Event {
    override val code: String
        get() = "pl"

    private val timestamp = System.currentTimeMillis()

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            accumulate("sessionId", sessionId)

            // A null map is written as an explicit JSON null, while an empty map becomes an empty
            // object, so readers can tell the two apart.
            if (parameters == null) {
                accumulate("parameters", JSONObject.NULL)
            } else {
                val jsonParams = JSONObject().apply {
                    // Each parameter is unwrapped by its subtype: gender is written through its
                    // inner value, and an empty parameter is written as an explicit JSON null.
                    parameters.forEach { (key, peopleParameter) ->
                        when (peopleParameter) {
                            is PeopleParameterDouble -> accumulate(key, peopleParameter.value)
                            is PeopleParameterBoolean -> accumulate(key, peopleParameter.value)
                            is PeopleParameterGender -> accumulate(key, peopleParameter.value.value)
                            is PeopleParameterLong -> accumulate(key, peopleParameter.value)
                            is PeopleParameterString -> accumulate(key, peopleParameter.value)
                            is PeopleParameterEmpty -> accumulate(key, JSONObject.NULL)
                        }
                    }
                }
                accumulate("parameters", jsonParams)
            }
            // A null or empty list leaves the inProgress key out entirely.
            inProgress?.takeIf { it.isNotEmpty() }?.let { inProg ->
                val array = JSONArray()
                inProg.forEach { array.put(it) }
                accumulate("inProgress", array)
            }
        }.toString()

    override fun toString(): String {
        return buildString {
            append("\n\t code: $code\n")
            append("\t timestamp: $timestamp\n")
            append("\t level: $level\n")
            append("\t sessionId: $sessionId\n")
            parameters?.takeIf { it.isNotEmpty() }?.let { params ->
                append("\t parameters: \n")
                // Entries are joined with ",\n" and have no trailing newline, which is why the
                // inProgress line starts with its own newline.
                append(params.map { "\t\tkey: ${it.key} value: ${it.value.getRawValue()}" }
                    .joinToString(",\n"))
            }
            inProgress?.takeIf { it.isNotEmpty() }?.let { inProg ->
                append("\n\t inProgress: $inProg\n")
            }
        }
    }
}
