/*
 * Records one ad revenue report for a session as an Event with code "adrv". It can be written
 * either as a JSON string or as indented text for logs. The creation time and the fixed "sdk"
 * source are set once at construction. The timestamp is left out of equals and hashCode, so two
 * reports with the same fields are equal even if they were created at different times.
 */
package event

import org.json.JSONArray
import org.json.JSONObject

class AdRevenueEvent(
    private val sessionId: Long,
    private val network: String,
    private val revenue: Double,
    private val placement: String?,
    private val adUnit: String?,
    private val inProgress: List<String>?,
) : Event {

    private val source: String?
    private val timestamp: Long

    init {
        timestamp = System.currentTimeMillis()
        source = "sdk"
    }

    override val code: String
        get() = "adrv"

    override val json: String
        get() {
            return JSONObject().apply {
                accumulate("code", "adrv")
                accumulate("timestamp", timestamp)
                accumulate("sessionId", sessionId)
                accumulate("ad_network", network)
                accumulate("revenue", revenue)
                accumulate("source", source)
                accumulate("placement", placement)
                accumulate("ad_unit", adUnit)
                // The inProgress key is written only for a non-null, non-empty list, and each
                // location becomes an array element in list order.
                if (inProgress?.isNotEmpty() == true) {
                    val inProgressArray = JSONArray()
                    inProgress.forEach { location ->
                        inProgressArray.put(location)
                    }
                    accumulate("inProgress", inProgressArray)
                }
            }.toString()
        }

    override fun toString() = buildString {
        appendLine()
        append("\t code: adrv\n")
        append("\t timestamp: ").append(timestamp).appendLine()
        append("\t sessionId: ").append(sessionId).appendLine()
        append("\t ad_network: ").append(network).appendLine()
        append("\t revenue: ").append(revenue).appendLine()
        // Null optional fields are skipped rather than printed as null, and an empty inProgress
        // list is skipped in the same way.
        source?.let { append("\t source: ").append(it).appendLine() }
        placement?.let { append("\t placement: ").append(it).appendLine() }
        adUnit?.let { append("\t ad_unit: ").append(it).appendLine() }
        if (inProgress?.isNotEmpty() == true) {
            append("\t inProgress: ")
                .append(inProgress)
                .appendLine()
        }
    }

    // The timestamp is not part of equality.
    override fun hashCode(): Int {
        // Each field is folded in with a multiplier of 31, and a null field adds 0; this must stay
        // consistent with the fields compared in equals.
        var result = sessionId.hashCode()
        result = 31 * result + network.hashCode()
        result = 31 * result + revenue.hashCode()
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (placement?.hashCode() ?: 0)
        result = 31 * result + (adUnit?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdRevenueEvent) return false
        if (sessionId != other.sessionId) return false
        if (network != other.network) return false
        if (revenue != other.revenue) return false
        if (source != other.source) return false
        if (placement != other.placement) return false
        if (adUnit != other.adUnit) return false
        // List equality compares elements in order, so the same locations in a different order
        // make two events unequal.
        if (inProgress != other.inProgress) return false
        return true
    }
}
