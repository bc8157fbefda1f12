/*
 * Represents a payment event with code rp. It serialises the session, level, price, order, product
 * and currency data to a JSON string and renders the same data as tab-indented text.
 */
package app.events

import event.Event
import org.json.JSONArray
import org.json.JSONObject

class PaymentEvent(
    val sessionId: Long,
    val level: Int,
    val price: Double,
    val orderId: String,
    val productId: String,
    val currencyCode: String,
    val inProgress: List<String>?
) : Event {

    override val code: String = "rp"
    /**
     * The JSON is rebuilt on every read, but timestamp is fixed at construction, so repeated reads
     * give the same time.
     */
    override val json: String
        get() {
            val obj = JSONObject()
            obj.accumulate("code", code)
            obj.accumulate("timestamp", timestamp)
            obj.accumulate("sessionId", sessionId)
            obj.accumulate("level", level)
            obj.accumulate("price", price)
            obj.accumulate("orderId", orderId)
            obj.accumulate("productId", productId)
            obj.accumulate("currencyCode", currencyCode)
            // The inProgress key is written only when the list is non-null and non-empty; the
            // smart cast works because inProgress is a val.
            if (!inProgress.isNullOrEmpty()) {
                val content = JSONArray()
                inProgress.forEach { content.put(it) }
                obj.accumulate("inProgress", content)
            }
            return obj.toString()
        }
    /**
     * Although it is declared after json, this is set during construction, before any getter can
     * run.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun toString(): String = buildString {
        append("\n")
        append("\t code: ").append(code).append('\n')
        append("\t timestamp: ").append(timestamp).append('\n')
        append("\t level: ").append(level).append('\n')
        append("\t sessionId: ").append(sessionId).append('\n')
        append("\t price: ").append(price).append('\n')
        // The chain continues on the builder that append returns, so productId and currencyCode
        // each land on their own line.
        append("\t orderId: ").append(orderId).append('\n')
            .append("\t productId: ").append(productId).append('\n')
            .append("\t currencyCode: ").append(currencyCode).append('\n')
        if (!inProgress.isNullOrEmpty()) {
            append("\t inProgress: ").append(inProgress).append('\n')
        }
    }
}
