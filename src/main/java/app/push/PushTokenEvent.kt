package app.push

import event.Event
import org.json.JSONObject

/*
 * This class represents a Push Token update
 *
 * \param (Long) timestamp: milliseconds since epoch of when the push happened.
 **/
data class PushTokenEvent(
        override val code: String,
        val timestamp: Long,
        val sessionId: Long?,
        val token: String,
        val isAllowed: Boolean
) : Event {

    /*
    * This method takes the current values of the PushTokenEvent and turns them into a json string
    */
    override val json: String get() {
        var obj = JSONObject()
        // Writes the literal "pt" and ignores the code property, so json can disagree with code.
        obj.accumulate("code", "pt")
        obj.accumulate("timestamp", timestamp)
        // Unlike the other push events, sessionId is passed along even when it is null.
        obj.accumulate("sessionId", sessionId)
        obj.accumulate("token", token)
        obj.accumulate("isAllowed", isAllowed)
        return obj.toString()
    }


    override fun toString(): String {
        val builder = StringBuffer()
        builder.append("\n" +
                "\t code: $code\n" +
                "\t timestamp: $timestamp\n" +
                "\t sessionId: $sessionId\n")
        builder.append("\t token: $token\n" +
                "\t isAllowed: $isAllowed\n")
        return builder.toString()
    }
}
