/*
 * Represents a user-engagement analytics event with code "ue", carrying a session id, a level, a
 * length value and an optional list of in-progress items. The JSON form and the text form are
 * rebuilt from the same fields on each access. The timestamp is fixed once, when the object is
 * created.
 */
package analytics.message

import event.Event
import org.json.JSONArray
import org.json.JSONObject

internal class UserEngagementMessage(
    val sessionId: Long,
    val level: Int,
    val length: Long,
    val inProgress: List<String>?
) : Event {
    /**
     * Captured at construction, so it records when the message object was built, not when its json
     * is read.
     */
    val timestamp = System.currentTimeMillis()

    override val code: String
        get() = "ue"

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", "ue")
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            accumulate("length", length)
            if (!inProgress.isNullOrEmpty()) {
                val inProgressArray = JSONArray()
                inProgress.forEach { inProgressArray.put(it) }
                accumulate("inProgress", inProgressArray)
            }
        }.toString()

    override fun toString(): String {
        val res = StringBuffer()
        res.append("\n\t code: ").append("ue").append('\n')
        res.append("\t timestamp: ").append(timestamp).append('\n')
        res.append("\t sessionId: ").append(sessionId).append('\n')
        res.append("\t level: ").append(level).append('\n')
        res.append("\t length: ").append(length).append('\n')
        if (!inProgress.isNullOrEmpty()) {
            res.append("\t inProgress: ").append(inProgress).append('\n')
        }
        return res.toString()
    }

    /**
     * The timestamp takes no part here or in equals, so two messages with the same other fields,
     * built a second apart, are equal and hash alike.
     */
    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + level.hashCode()
        result = 31 * result + length.hashCode()
        result = 31 * result + inProgress.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserEngagementMessage) return false

        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        if (length != other.length) return false
        if (inProgress != other.inProgress) return false

        return true
    }
}
