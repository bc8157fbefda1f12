/*
 * Captures device, display and identifier details as one event, readable as JSON or as indented
 * text. Both outputs follow the same rules. Required fields always appear, androidId and
 * instanceId appear only when non-null, and advertisingId appears only when present and accepted
 * by isInvalidAdvertisingId.
 */
package event

import com.eltenix.analytics.internal.utils.isInvalidAdvertisingId
import org.json.JSONObject

/**
 * androidId and instanceId are var and are read each time output is built, so setting them after
 * construction changes later json and toString results. timestamp and code sit in the body, so
 * equals and hashCode ignore them.
 */
public data class DeviceInfo(
        public val osVersion: String,
        public val os: String,
        public val displayPpi: Int,
        public val displayResolution: String,
        public val displayDiagonal: Double,
        public val manufacturer: String,
        public val model: String,
        public val timeZoneOffset: Int,
        public val apiLevel: Int,
        public val limitAdTracking: Boolean,
        public val userAgent: String,
        public var androidId: String?,
        public val advertisingId: String?,
        public val uuid: String,
        public var instanceId: String?
) : Event {

    override val code: String = "di"

    private val timestamp: Long = System.currentTimeMillis()

    public override val json: String get() {
        return JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("osVersion", osVersion)
            accumulate("os", os)
            accumulate("displayPpi", displayPpi)
            accumulate("displayResolution", displayResolution)
            accumulate("displayDiagonal", displayDiagonal)
            accumulate("manufacturer", manufacturer)
            accumulate("model", model)
            accumulate("timeZoneOffset", timeZoneOffset)
            // The JSON key differs from the property name limitAdTracking.
            accumulate("isLimitAdTrackingEnabled", limitAdTracking)
            accumulate("userAgent", userAgent)
            androidId?.let {
                accumulate("androidId", it)
            }

            // advertisingId is a val, so the null check smart-casts it for the extension call; a
            // value the check marks invalid is left out.
            if (advertisingId != null && !advertisingId.isInvalidAdvertisingId()) {
                accumulate("advertisingId", advertisingId)
            }

            accumulate("uuid", uuid)
            instanceId?.let {
                accumulate("instanceId", it)
            }
        }.toString()
    }

    override fun toString(): String = buildString {
        append("\n")
        append("\t code: $code\n")
        append("\t timestamp: $timestamp\n")
        append("\t osVersion: $osVersion\n")
        append("\t os: $os\n")
        append("\t displayPpi: $displayPpi\n")
        append("\t displayResolution: $displayResolution\n")
        append("\t displayDiagonal: $displayDiagonal\n")
        append("\t manufacturer: $manufacturer\n")
        append("\t model: $model\n")
        append("\t timeZoneOffset: $timeZoneOffset\n")
        append("\t isLimitAdTrackingEnabled: $limitAdTracking\n")
        append("\t userAgent: $userAgent\n")
        androidId?.let {
            append("\t androidId: $it\n")
        }
        // Uses the same rule as json, so the text never shows an ID that the JSON omits.
        if (advertisingId != null && !advertisingId.isInvalidAdvertisingId()) {
            append("\t advertisingId: $advertisingId\n")
        }
        append("\t uuid: $uuid\n")
        instanceId?.let {
            append("\t instanceId: $it\n")
        }
    }
}
