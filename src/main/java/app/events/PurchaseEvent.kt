/*
 * Defines a purchase analytics event tagged with code "vp" that renders itself two ways: toString
 * builds an indented, multi-line debug text, and json builds a JSONObject string. The timestamp is
 * taken once, when the object is built, so both outputs show the same instant however late they
 * are read. Price entries and in-progress items are added only when present in the text form.
 */
package app.events

import event.Event
import event.Resources
import event.putResources
import org.json.JSONArray
import org.json.JSONObject

data class PurchaseEvent(
    val level: Int,
    val sessionId: Long,
    val purchaseAmount: Long,
    val purchasePrice: Resources,
    val purchaseType: String,
    val purchaseId: String,
    val inProgress: List<String>?
) : Event {

    override val code: String = "vp"
    /**
     * Not a constructor parameter, so the data-class equals, hashCode and copy ignore it, and a
     * copy gets a new time.
     */
    val timestamp = System.currentTimeMillis()


    override fun toString(): String {
        return StringBuffer().apply {
            append("\n\t code: ").append(code).append('\n')
            append("\t timestamp: ").append(timestamp).append('\n')
            append("\t level: ").append(level).append('\n')
            append("\t sessionId: ").append(sessionId).append('\n')
            append("\t purchaseAmount: ").append(purchaseAmount).append('\n')
            // An empty price map prints no header line at all, while json always passes
            // purchasePrice to putResources.
            if (purchasePrice.resource.isNotEmpty()) {
                append("\t purchasePrice: ").append('\n')
                purchasePrice.resource.forEach {
                    append("\t\t parameter key: ").append(it.key)
                        .append(" value: ").append(it.value).append('\n')
                }
            }
            append("\t purchaseType: ").append(purchaseType).append('\n')
            append("\t purchaseId: ").append(purchaseId).append('\n')
            // Null and empty lists are treated the same: the line is left out.
            if (inProgress?.isNotEmpty() == true) {
                append("\t inProgress: ").append(this@PurchaseEvent.inProgress).append('\n')
            }
        }.toString()
    }

    override val json: String get() =
        JSONObject().apply {
            // Each key is added once to a new object, so accumulate stores a plain value here, not
            // an array.
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            accumulate("sessionId", sessionId)
            accumulate("purchaseAmount", purchaseAmount)
            putResources("purchasePrice", purchasePrice, this)
            accumulate("purchaseType", purchaseType)
            accumulate("purchaseId", purchaseId)
            // A null or empty list leaves the key out of the JSON; otherwise it becomes an array
            // in list order, such as ["a","b"].
            if (inProgress?.isNotEmpty() == true) {
                val array = JSONArray()
                for (inProg in inProgress) {
                    array.put(inProg)
                }
                accumulate("inProgress", array)
            }
        }.toString()
}
