/*
 * Records whether a session was flagged as a cheater at a given level, and exposes it as a JSON
 * event under code "ch" and as an indented multi-line string for logging.
 */
package people

import event.Event
import org.json.JSONObject

data class CheaterEvent(
    val sessionId: Long, val level: Int, val cheater: Boolean
) : Event {
    override val code: String
        get() = "ch"

    /**
     * Set once when the instance is built, not when json is read; as a body property it is left
     * out of the data class equals and hashCode, and copy() stamps a fresh time.
     */
    private val timestamp = System.currentTimeMillis()

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            accumulate("cheater", cheater)
        }.toString()

    override fun toString(): String {
        return buildString {
            append("\n\t code: $code\n")
            append("\t timestamp: $timestamp\n")
            append("\t sessionId: $sessionId\n")
            append("\t level: $level\n")
            append("\t cheater: $cheater\n")
        }
    }
}
