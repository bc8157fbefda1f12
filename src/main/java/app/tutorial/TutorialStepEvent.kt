/*
 * Builds an analytics event for a tutorial step and turns it into a JSON string tagged "tr" or an
 * indented text dump for logging. The timestamp is read once at construction and reused by both
 * outputs. Equality and hashing look only at level, sessionId, step and inProgress, so events that
 * differ only in time compare equal.
 */
package app.tutorial

import event.Event

import org.json.JSONArray
import org.json.JSONObject

internal class TutorialStepEvent(
    private val level: Int,
    private val sessionId: Long,
    private val step: Int,
    private val inProgress: List<String>?
) : Event {
    private val timestamp: Long = System.currentTimeMillis()

    /**
     * The getter returns a constant, so every instance reports "tr" without storing it in a field.
     */
    override val code: String
        get() = "tr"

    override val json: String
        get() {
            val jObject = JSONObject()
            jObject.accumulate("code", code)
            jObject.accumulate("timestamp", timestamp)
            jObject.accumulate("level", level)
            jObject.accumulate("sessionId", sessionId)
            jObject.accumulate("step", step)
            // Skipped for null or empty, so the JSON carries inProgress only when it has at least
            // one entry.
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
        buffer.append("\t step: ").append(step).append('\n')

        if (!inProgress.isNullOrEmpty())
            buffer.append("\t inProgress: ").append(inProgress).append('\n')

        return buffer.toString()
    }

    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + step.hashCode()
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other !is TutorialStepEvent) {
            return false
        } else {
            if (this.level != other.level)
                return false
            if (this.sessionId != other.sessionId)
                return false
            if (this.step != other.step)
                return false
            // List equality compares entries in order, and null equals only null. A null list and
            // an empty one are therefore unequal here, though neither appears in json or toString.
            if (this.inProgress != other.inProgress)
                return false
            return true
        }
    }
}
