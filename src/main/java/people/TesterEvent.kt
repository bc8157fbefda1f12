/*
 * Defines an event that carries a session id, a level and a tester flag. It is serialised to JSON
 * with the code tstr and its creation time.
 */
package people

import event.Event
import org.json.JSONObject

/**
 * Because timestamp is set in the class body, copy() runs its initializer again, so the copy gets
 * a new time.
 */
internal data class TesterEvent(
    val sessionId: Long,
    val level: Int,
    val tester: Boolean
) : Event {
    // Not part of equality: set at creation time only.
    val timestamp: Long = System.currentTimeMillis()

    override val code: String
        get() = "tstr"

    override val json
        get() = JSONObject()
            .accumulate("code", code)
            .accumulate("timestamp", timestamp)
            .accumulate("sessionId", sessionId)
            .accumulate("level", level)
            .accumulate("tester", tester)
            .toString()

    /**
     * Replaces the data-class default with a multi-line, tab-indented listing that starts with a
     * newline.
     */
    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n").append("\t code: ").append(code).append("\n")
        sb.append("\t timestamp: ").append(timestamp).append("\n")
        sb.append("\t sessionId: ").append(sessionId).append("\n")
        sb.append("\t level: ").append(level).append("\n")
        sb.append("\t tester: $tester").append("\n")
        return sb.toString()
    }
}
