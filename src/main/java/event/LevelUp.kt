/*
 * Records a level change with resource totals and serializes it to JSON or indented text. Each
 * Resources block goes through putResources, which drops null or empty maps. inProgress becomes a
 * JSON array of its strings, and the timestamp is fixed when the instance is built.
 */
package event

import org.json.JSONArray
import org.json.JSONObject

public data class LevelUp(
        public val level: Int,
        public val sessionId: Long,
        public val balance: Resources?,
        public var spent: Resources?,
        public var earned: Resources?,
        public var bought: Resources?,
        public val inProgress: List<String>?
) : Event {

    override val code: String = "lu"

    private val timestamp: Long = System.currentTimeMillis()

    override val json: String get() {
        return JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            // Here this is the JSONObject being built inside apply, not the event.
            putResources("balance", balance, this)
            putResources("spent", spent, this)
            putResources("earned", earned, this)
            putResources("bought", bought, this)
            accumulate("sessionId", sessionId)

            // A null or empty list adds no key; otherwise listOf("a", "b") yields one array
            // element per string.
            if (!inProgress.isNullOrEmpty()) {
                accumulate("inProgress", JSONArray().apply {
                    inProgress.forEach {
                        put(it)
                    }
                })
            }
        }.toString()
    }

    override fun toString(): String = buildString {
        append("\n")
        append("\t code: $code\n")
        append("\t timestamp: $timestamp\n")
        append("\t level: $level\n")
        append("\t sessionId: $sessionId\n")
        // balance is a val, so the null check smart-casts it. spent, earned and bought are var, so
        // their blocks below need !! after the same check.
        if (balance != null && !balance.resource.isEmpty()) {
            append("\t balance: \n")
            // Each map entry prints on its own line; for example, "gold" to 5 gives resource: gold
            // amount: 5.
            balance.resource.forEach { resource ->
                append("\t\tresource: ${resource.key} amount: ${resource.value} \n")
            }
        }

        if (spent != null && !spent!!.resource.isEmpty()) {
            append("\t spent: \n")
            spent!!.resource.forEach { resource ->
                append("\t\tresource: ${resource.key} amount: ${resource.value} \n")
            }
        }

        if (earned != null && !earned!!.resource.isEmpty()) {
            append("\t earned: \n")
            earned!!.resource.forEach { resource ->
                append("\t\tresource: ${resource.key} amount: ${resource.value} \n")
            }
        }

        if (bought != null && !bought!!.resource.isEmpty()) {
            append("\t bought: \n")
            bought!!.resource.forEach { resource ->
                append("\t\tresource: ${resource.key} amount: ${resource.value} \n")
            }
        }

        if (!inProgress.isNullOrEmpty()) {
            append("\t inProgress: $inProgress\n")
        }
    }
}
