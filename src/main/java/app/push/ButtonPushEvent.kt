package app.push

import event.Event
import org.json.JSONArray
import org.json.JSONObject

/*
 * This class represents a ButtonPushEvent
 *
 * \param (Long) timestamp: milliseconds since epoch of when the push happened.
 **/
data class ButtonPushEvent(
        override val code: String,
        val timestamp: Long,
        val sessionId: Long?,
        val pushId: Long,
        val button: String?,
        val inProgress: List<String>?
) : Event {

    /*
     * This method takes the current values of the ButtonPushEvent and turns them into a json string
     */
    override val json: String get() {
        var obj = JSONObject()
        obj.accumulate("code", code)
        obj.accumulate("timestamp", timestamp)
        sessionId?.let {
            obj.accumulate("sessionId", it)
        }
        obj.accumulate("pushId", pushId)
        button?.let {
            obj.accumulate("button", it)
        }
        inProgress?.let {
            // An empty list is treated like null and the key is left out of the object.
            if(it.isNotEmpty()) {
                val inProgressArray = JSONArray()
                for(location in it) {
                    inProgressArray.put(location)
                }
                obj.accumulate("inProgress", inProgressArray)
            }
        }
        return obj.toString()
    }


    override fun toString(): String {
        val builder = StringBuffer()
        builder.append("\n" +
                "\t code: $code\n" +
                "\t timestamp: $timestamp\n")
        // Null fields are left out of the text, matching how json omits them.
        sessionId?.let {
            builder.append("\t sessionId: $it\n")
        }
        builder.append("\t pushId: $pushId\n")

        button?.let {
            builder.append("\t button: $it\n")
        }

        inProgress?.let {
            if(it.isNotEmpty()) {
                builder.append("\t inProgress: $it\n")
            }
        }
        return builder.toString()
    }
}
