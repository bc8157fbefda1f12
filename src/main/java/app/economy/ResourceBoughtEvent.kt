/*
 * Describes a purchase of resources at a game level as an analytics event with code "ca". It
 * renders as a JSON string for sending and as an indented text dump for logging. Both renderings
 * include the bought and earned maps only when they are non-null and non-empty. Equality and
 * hashing cover level, both maps and sessionId, but not timestamp.
 */
package app.economy

import event.Event
import event.Resources
import event.toJson
import org.json.JSONObject

class ResourceBoughtEvent(
    val level: Int,
    val bought: Map<String, Resources>?,
    val earned: Map<String, Resources>?,
    val sessionId: Long
) : event.Event {

    /**
     * Set once at construction from the wall clock. Being var, it can be reassigned later. It is
     * left out of equals and hashCode, so two otherwise equal events made at different times still
     * compare equal.
     */
    var timestamp: Long = System.currentTimeMillis()

    override val code: String
        get() = "ca"

    override val json: String get() {
        val result = JSONObject()

        result.accumulate("code", code)
        result.accumulate("timestamp", timestamp)
        result.accumulate("level", level)
        // Each source key maps to its entry's toJson result, e.g. bought = {"shop": r} yields
        // "bought": {"shop": <r as JSON>}. An empty or null map leaves the key out entirely.
        if (bought != null && bought.isNotEmpty()) {
            val checksJson = JSONObject()
            for (oneItem in bought) {
                val resourceJson = oneItem.value.toJson()
                checksJson.accumulate(oneItem.key, resourceJson)
            }
            result.accumulate("bought", checksJson)
        }
        if (earned != null && earned.isNotEmpty()) {
            val checksJson = JSONObject()
            for (oneItem in earned) {
                val resourceJson = oneItem.value.toJson()
                checksJson.accumulate(oneItem.key, resourceJson)
            }
            result.accumulate("earned", checksJson)
        }
        result.accumulate("sessionId", sessionId)

        return result.toString()
    }

    override fun toString(): String {
        val result = StringBuffer()
        result.append("\n\t code: $code\n")
        result.append("\t timestamp: $timestamp\n")
        result.append("\t level: $level\n")
        result.append("\t sessionId: $sessionId\n")
        if (bought != null && bought.isNotEmpty()) {
            result.append("\t bought: \n")
            appendResources(bought, result)
        }
        if (earned != null && earned.isNotEmpty()) {
            result.append("\t earned: \n")
            appendResources(earned, result)
        }
        return result.toString()
    }

    override fun hashCode(): Int {
        var result: Int = level.hashCode()
        result = result * 31 + (bought?.hashCode() ?: 0)
        result = result * 31 + (earned?.hashCode() ?: 0)
        // Uses the same four fields as equals so equal events hash alike; Int overflow simply
        // wraps around.
        result = result * 31 + sessionId.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is ResourceBoughtEvent) {
            return false
        }

        if (level != other.level) {
            return false
        }
        if (bought != other.bought) {
            return false
        }
        if (earned != other.earned) {
            return false
        }
        if (sessionId != other.sessionId) {
            return false
        }

        return true
    }

    /**
     * Writes one source header per map key, then one indented line per entry of that value's
     * resource collection. map is called only for its side effect on the buffer.
     */
    fun appendResources(resources: Map<String, Resources>, result: StringBuffer) {
        resources.map { resource ->
            result.append("\t\tsource: ${resource.key} \n\t\tresources:\n")

            resource.value.resource.map {
                result.append("\t\t\tresource: ${it.key} amount: ${it.value} \n")
            }
        }
    }
}
