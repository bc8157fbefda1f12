/*
 * Defines a subscription-payment analytics event tagged with code "sbs" that renders as indented
 * debug text through toString and as a JSON string through json. The timestamp is captured once at
 * construction, so both outputs agree. It is a plain class, so two events with equal fields are
 * still unequal.
 */
package app.events

import event.Event
import org.json.JSONArray
import org.json.JSONObject

class SubscriptionPaymentEvent(
    val sessionId: Long,
    val level: Int,
    val price: Double,
    val orderId: String,
    val productId: String,
    val currencyCode: String,
    val inProgress: List<String>?
) : Event {

    override val code: String = "sbs"
    /**
     * Set when the object is built, not when json or toString is read.
     */
    val timestamp = System.currentTimeMillis()


    override fun toString(): String {
        return StringBuffer().apply {
            append("\n\t code: ").append(code).append('\n')
            append("\t timestamp: ").append(timestamp).append('\n')
            append("\t level: ").append(level).append('\n')
            append("\t sessionId: ").append(sessionId).append('\n')
            append("\t price: ").append(price).append('\n')
            append("\t orderId: ").append(orderId).append('\n')
            append("\t productId: ").append(productId).append('\n')
            append("\t currencyCode: ").append(currencyCode).append('\n')
            // Left out of the text when inProgress is null or empty.
            if (inProgress?.isNotEmpty() == true) {
                append("\t inProgress: ").append(inProgress).append('\n')
            }
        }.toString()
    }

    override val json: String get() =
        JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            accumulate("price", price)
            accumulate("orderId", orderId)
            accumulate("productId", productId)
            accumulate("currencyCode", currencyCode)
            // A null or empty list adds no key; otherwise the items go into a JSON array in their
            // list order.
            if (inProgress?.isNotEmpty() == true) {
                val array = JSONArray()
                for (inProg in inProgress) {
                    array.put(inProg)
                }
                accumulate("inProgress", array)
            }
        }.toString()
}
