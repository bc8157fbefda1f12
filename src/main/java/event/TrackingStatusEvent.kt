/*
 * Builds the tracking-consent event, whose json and log text both carry the code, creation time
 * and allowed flag in the same order.
 */
package event

import org.json.JSONObject

/**
 * Tells the backend whether the user allows tracking; code "ts".
 */
class TrackingStatusEvent(private val isTrackingAllowed: Boolean) : Event {

    /**
     * Stamped once at construction, so repeated json reads carry the same time.
     */
    private val timestamp: Long = System.currentTimeMillis()

    override val code: String
        get() = "ts"

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("isTrackingAllowed", isTrackingAllowed)
        }.toString()

    override fun toString() = buildString {
        appendLine()
        append("\t code: ts\n")
        append("\t timestamp: ").append(timestamp).appendLine()
        append("\t isTrackingAllowed: ").append(isTrackingAllowed).appendLine()
    }
}
