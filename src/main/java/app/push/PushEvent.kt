package app.push

import event.Event
import org.json.JSONArray
import org.json.JSONObject

/*
 * This class represents a PushEvent
 *
 * \param (Long) timestamp: milliseconds since epoch of when the push happened.
 **/
data class PushEvent(
        override val code: String,
        val timestamp: Long,
        val sessionId: Long?,
        val pushId: Long,
        val inProgress: List<String>?
) : Event {

    /*
     * This method takes the current values of the PushEvent and turns them into a json string
     */
    override val json: String get() {
        var obj = JSONObject()
        obj.accumulate("code", code)
        obj.accumulate("timestamp", timestamp)
        sessionId?.let {
            obj.accumulate("sessionId", it)
        }
        obj.accumulate("pushId", pushId)
        inProgress?.let {
            // A null or empty list leaves the "inProgress" key out of the object.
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
        sessionId?.let {
            builder.append("\t sessionId: $it\n")
        }
        builder.append("\t pushId: $pushId\n")

        inProgress?.let {
            if(it.isNotEmpty()) {
                builder.append("\t inProgress: $it\n")
            }
        }
        return builder.toString()
    }
}
