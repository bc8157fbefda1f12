/*
 * Represents a session-start analytics event with code "ss" and renders it two ways: as a compact
 * JSON string for sending, and as indented multi-line text for logging. Equality and hashing cover
 * all four constructor values.
 */
package analytics.message

import event.Event
import org.json.JSONArray
import org.json.JSONObject

class SessionStartMessage(
    val timestamp: Long,
    val sessionId: Long,
    val level: Int,
    val inProgress: List<String>?
) : Event {

    override val code: String
        get() = "ss"

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", "ss")
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            // A null or empty inProgress list leaves the key out entirely, so the JSON carries no
            // inProgress field in either case.
            if (!inProgress.isNullOrEmpty()) {
                val inProgressArray = JSONArray()
                inProgress.forEach { inProgressArray.put(it) }
                accumulate("inProgress", inProgressArray)
            }
        }.toString()

    override fun toString(): String {
        val res = StringBuffer()
        res.append("\n\t code: ").append("ss").append('\n')
        res.append("\t timestamp: ").append(timestamp).append('\n')
        res.append("\t sessionId: ").append(sessionId).append('\n')
        res.append("\t level: ").append(level).append('\n')
        if (!inProgress.isNullOrEmpty()) {
            res.append("\t inProgress: ").append(inProgress).append('\n')
        }
        return res.toString()
    }

    override fun hashCode(): Int {
        var result = timestamp.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + level.hashCode()
        // For a null list, Kotlin's nullable hashCode gives 0. Equals still tells null apart from
        // an empty list, even though both produce the same JSON.
        result = 31 * result + inProgress.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionStartMessage) return false

        if (timestamp != other.timestamp) return false
        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        if (inProgress != other.inProgress) return false

        return true
    }
}
