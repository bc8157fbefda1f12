/*
 * Heartbeat event with code "al" that carries only the session id and its creation time, written
 * as JSON or indented text. As a data class, its equality uses sessionId alone, because timestamp
 * is declared in the class body.
 */
package event

import org.json.JSONObject

data class AliveEvent(private val sessionId: Long) : Event {

    private val timestamp: Long = System.currentTimeMillis()

    override val code: String
        get() = "al"

    override val json: String
        get() {
            return JSONObject().apply {
                accumulate("code", "al")
                accumulate("timestamp", timestamp)
                accumulate("sessionId", sessionId)
            }.toString()
        }

    override fun toString() = buildString {
        appendLine()
        append("\t code: al\n")
        append("\t timestamp: ").append(timestamp).appendLine()
        append("\t sessionId: $sessionId").appendLine()
    }
}
