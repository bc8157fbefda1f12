/*
 * Builds an analytics event recording a share to a social network and turns it into a JSON string
 * tagged "sc" or an indented text dump for logging. Equality and hashing look only at level,
 * sessionId, socialNetwork and inProgress, so two events that differ only in time compare equal.
 */
package app.social

import event.Event

import org.json.JSONArray
import org.json.JSONObject

internal class SocialShareEvent(
    private val level: Int,
    private val sessionId: Long,
    private val socialNetwork: String,
    private val inProgress: List<String>?
) : Event {
    override val code: String = "sc"
    /**
     * Read once when the object is built, so json and toString report the same instant however
     * late they are called.
     */
    private val timestamp: Long = System.currentTimeMillis()

    override val json: String
        get() {
            val jObject = JSONObject()
            jObject.accumulate("code", code)
            jObject.accumulate("timestamp", timestamp)
            jObject.accumulate("level", level)
            jObject.accumulate("sessionId", sessionId)
            jObject.accumulate("socialNetwork", socialNetwork)
            // A null or empty list adds no inProgress key at all, so both give the same JSON
            // output; entries otherwise keep their list order.
            if (!inProgress.isNullOrEmpty()) {
                val jARray = JSONArray()
                inProgress.forEach {
                    jARray.put(it)
                }
                jObject.accumulate("inProgress", jARray)
            }
            return jObject.toString()
        }

    override fun toString(): String {
        val buffer = StringBuffer()
        buffer.append('\n').append("\t code: ").append(code).append('\n')
        buffer.append("\t timestamp: ").append(timestamp).append('\n')
        buffer.append("\t level: ").append(level).append('\n')
        buffer.append("\t sessionId: ").append(sessionId).append('\n')
        buffer.append("\t socialNetwork: ").append(socialNetwork).append('\n')

        if (!inProgress.isNullOrEmpty())
            buffer.append("\t inProgress: ").append(inProgress).append('\n')

        return buffer.toString()
    }

    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + socialNetwork.hashCode()
        // Null contributes 0, while an empty list contributes the standard List hash of 1. This
        // matches equals, which also tells null apart from an empty list even though json and
        // toString print neither.
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SocialShareEvent) {
            return false
        } else {
            if (level != other.level)
                return false
            if (sessionId != other.sessionId)
                return false
            if (socialNetwork != other.socialNetwork)
                return false
            if (inProgress != other.inProgress)
                return false

            return true
        }
    }
}
