/*
 * Represents an event with code sbsr that lists restored subscription transactions for a session.
 * json writes one object per Transaction with its product id and transaction ids, and toString
 * prints the same data as indented text.
 */
package app.events

import event.Event
import org.json.JSONArray
import org.json.JSONObject

class RestoredSubscriptionsEvent(
    val purchaseList: List<Transaction>,
    val sessionId: Long
) : Event {

    override val code: String = "sbsr"
    override val json: String
        get() {
            val obj = JSONObject()
            obj.accumulate("code", code)
            obj.accumulate("timestamp", timestamp)
            obj.accumulate("sessionId", sessionId)

            // The transactions key is always written, as an empty array when purchaseList is
            // empty.
            val array = JSONArray()
            purchaseList.forEach { item ->
                val desc = JSONObject()
                desc.accumulate("productID", item.productID)
                // transactionIds is stored as a single value because each desc object is new.
                desc.accumulate("transactionIds", item.transactionIds)
                array.put(desc)
            }
            obj.accumulate("transactions", array)
            return obj.toString()
        }
    val timestamp: Long = System.currentTimeMillis()

    override fun toString(): String = buildString {
        append("\n")
        append("\t code: ").append(code).append('\n')
        append("\t timestamp: ").append(timestamp).append('\n')
        append("\t sessionId: ").append(sessionId).append('\n')
        // Section headers are printed only when something follows them; a transaction with no ids
        // prints only its productID line.
        if (purchaseList.isNotEmpty()) append("\t transactions: \n")
        purchaseList.forEach {
            append("\t\t productID: ").append(it.productID).append('\n')
            if (it.transactionIds.length() != 0) append("\t\t transactionIds: \n")
            for (i in 0 until it.transactionIds.length()) {
                append("\t\t\t ").append(it.transactionIds.get(i)).append('\n')
            }
        }
    }
}
