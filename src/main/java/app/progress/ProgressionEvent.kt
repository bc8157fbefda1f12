package app.progress

import event.Event
import event.Resources
import event.putResources
import org.json.JSONObject

/**
 * This class represents a progression event
 *
 * @param sessionId Id of the session this event happened in
 * @param level Level this event belongs to
 * @param name Name of the progression event
 * @param parameters Inputted parameters about the progression event
 * @param spent Resources spent to complete the event
 * @param earned Resources earned by completing the event
 */
data class ProgressionEvent(
    val sessionId: Long,
    val level: Int,
    val name: String,
    val parameters: ProgressionParameter,
    val spent: Resources?,
    val earned: Resources?
): Event {

    /**
     * Declared in the body, so two events with equal fields still compare equal, and copy() gives
     * the new object a fresh creation time.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val code: String = "pe"

    /**
     * This method takes the current values of the progression event and turns them into a json string
     */
    override val json: String get() {
        val obj = JSONObject()
        // Writes the literal "pe" rather than reading code, so the two must be kept the same by
        // hand.
        obj.accumulate("code", "pe")
        obj.accumulate("timestamp", timestamp)
        obj.accumulate("sessionId", sessionId)
        obj.accumulate("level", level)
        obj.accumulate("name", name)

        val parametersObj = JSONObject()
        // source and difficulty are written even when null, but duration is only added when it has
        // a value.
        parametersObj.accumulate("success", parameters.success)
        parametersObj.accumulate("source", parameters.source)
        parametersObj.accumulate("difficulty", parameters.difficulty)
        parameters.duration?.let {
            parametersObj.accumulate("duration", it)
        }
        obj.accumulate("parameters", parametersObj)

        // spent and earned go through putResources, which decides how a null or empty Resources is
        // written.
        putResources("spent", spent, obj)
        putResources("earned", earned, obj)
        return obj.toString()
    }

    override fun toString(): String {
        val builder = StringBuffer()
        builder.append(
            "\n" +
                "\t code: $code\n" +
                "\t timestamp: $timestamp\n" +
                "\t sessionId: $sessionId\n" +
                "\t level: $level\n"
        )

        builder.append("\t name: $name\n")
        // Null or empty resource maps produce no heading, so they are left out of the text
        // entirely.
        if (spent != null && spent.resource.isNotEmpty()) {
            builder.append("\t spent: \n")
            spent.resource.map {
                builder.append("\t\tresource: ${it.key} amount: ${it.value} \n")
            }
        }
        if (earned != null && earned.resource.isNotEmpty()) {
            builder.append("\t earned: \n")
            earned.resource.map {
                builder.append("\t\tresource: ${it.key} amount: ${it.value} \n")
            }
        }
        builder.append("\t parameters:\n")
        builder.append("\t\tsuccess: ${parameters.success} \n")
        // Null parameters are skipped here, unlike in json, where source and difficulty are always
        // passed along.
        parameters.duration?.let {
            builder.append("\t\tduration: $it \n")
        }
        parameters.difficulty?.let {
            builder.append("\t\tdifficulty: $it \n")
        }
        parameters.source?.let {
            builder.append("\t\tsource: $it \n")
        }
        return builder.toString()
    }
}
