/*
 * Builds one attribution event and turns it into either a JSON string or an indented multi-line
 * text. Both outputs read the constructor values, plus a code and a timestamp fixed for each
 * instance. The JSON is rebuilt each time json is read.
 */
package event

import org.json.JSONArray
import org.json.JSONObject

public data class Attribution(
        public val sessionId: Long? = null,
        public val source: String? = null,
        public val encryptedSource: String? = null,
        public val campaign: String? = null,
        public val content: String? = null,
        public val medium: String? = null,
        public val term: String? = null,
        public val inProgress: String? = null
) : Event {

    override val code: String = "rf"

    /**
     * Set once when the object is built. Because it is declared in the body, equals and hashCode
     * ignore it, and copy() stamps the time of the copy.
     */
    private val timestamp: Long = System.currentTimeMillis()

    public override val json: String get() {
        return JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            // A null value leaves the key out, so unset fields never appear in the JSON.
            accumulate("sessionId", sessionId)
            accumulate("source", source)
            accumulate("encrypted_source", encryptedSource)
            accumulate("campaign", campaign)
            accumulate("content", content)
            accumulate("medium", medium)
            accumulate("term", term)

            // each character of inProgress becomes one array element
            if (!inProgress.isNullOrEmpty()) {
                val array = JSONArray()
                for (k in 0 until inProgress.length) {
                    array.put(inProgress[k])
                }
                accumulate("inProgress", array)
            }
        }.toString()
    }

    /**
     * sessionId is printed even when null, while the other optional fields appear only when set.
     */
    public override fun toString(): String = buildString {
        append("\n")
        append("\t code: $code\n")
        append("\t timestamp: $timestamp\n")
        append("\t sessionId: $sessionId\n")
        source?.let {
            append("\t source: $it\n")
        }
        encryptedSource?.let {
            append("\t encrypted_source: $it\n")
        }
        campaign?.let {
            append("\t campaign: $it\n")
        }
        content?.let {
            append("\t content: $it\n")
        }
        medium?.let {
            append("\t medium: $it\n")
        }
        term?.let {
            append("\t term: $it\n")
        }
        if (!inProgress.isNullOrEmpty()) {
            append("\t inProgress: $inProgress\n")
        }
    }
}
