/*
 * Holds the fields of one social post event and renders them two ways: json as a JSON object
 * string and toString as tab-indented lines, one per field.
 */
package app.social

import event.Event

import org.json.JSONArray
import org.json.JSONObject

/**
 * Analytics event for a post to a social network, with the reason of the post; code "sp".
 */
internal class SocialPostEvent(
    private val level: Int,
    private val sessionId: Long,
    private val socialNetwork: String,
    private val postReason: String,
    private val inProgress: List<String>?
) : Event {
    override val code: String = "sp"

    /**
     * Taken once, when the event is built, so json and toString show the same time however often
     * they are read.
     */
    private val timestamp: Long = System.currentTimeMillis()

    /**
     * Built anew on each read; each key is accumulated once on a fresh object, so none becomes an
     * array.
     */
    override val json: String
        get() {
            val jObject = JSONObject()
            jObject.accumulate("code", code)
            jObject.accumulate("timestamp", timestamp)
            jObject.accumulate("level", level)
            jObject.accumulate("sessionId", sessionId)
            jObject.accumulate("socialNetwork", socialNetwork)
            jObject.accumulate("postReason", postReason)
            // A null or empty list leaves the inProgress key out, so the JSON never holds an empty
            // array.
            if (!inProgress.isNullOrEmpty()) {
                val jArray = JSONArray()
                inProgress.forEach {
                    jArray.put(it)
                }
                jObject.accumulate("inProgress", jArray)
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
        buffer.append("\t postReason: ").append(postReason).append('\n')

        // Same rule as json: the list is printed with its own toString only when it has items.
        if (!inProgress.isNullOrEmpty())
            buffer.append("\t inProgress: ").append(inProgress).append('\n')

        return buffer.toString()
    }
}
