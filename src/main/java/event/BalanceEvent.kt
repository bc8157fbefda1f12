/*
 * Reports a session's resource balance at a given level as an Event with code "cb", stamped with
 * its creation time. For JSON, the balance is passed to putResources together with the object
 * being built. Data-class equality covers sessionId, balance and level, but not timestamp.
 */
package event

import org.json.JSONObject

data class BalanceEvent(
    private val sessionId: Long,
    private val balance: Resources?,
    private val level: Int,
) : Event {

    private val timestamp: Long = System.currentTimeMillis()

    override val code: String
        get() = "cb"

    override val json: String
        get() {
            return JSONObject().apply {
                accumulate("code", "cb")
                accumulate("timestamp", timestamp)
                accumulate("sessionId", sessionId)
                accumulate("level", level)
                putResources("balance", balance, this)
            }.toString()
        }


    override fun toString() = buildString {
        appendLine()
        append("\t code: cb\n")
        append("\t timestamp: ").append(timestamp).appendLine()
        append("\t sessionId: ").append(sessionId).appendLine()
        append("\t level: $level\n")
        // The balance section is printed only when balance is non-null and has resource entries,
        // one line per entry.
        if (balance?.resource?.isNotEmpty() == true) {
            append("\t balance: \n")
            balance.resource.forEach { resource ->
                append("\t\tresource: ${resource.key} amount: ${resource.value} \n")
            }
        }
    }
}
