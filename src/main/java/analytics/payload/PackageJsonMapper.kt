/*
 * Turns one ReportPackage into a JSON object for the upload payload, leaving out the optional
 * values that are absent.
 */
package analytics.payload

import org.json.JSONArray
import org.json.JSONObject

internal object PackageJsonMapper {
    fun toJson(reportPackage: ReportPackage) : JSONObject {
        val packageRecord = JSONObject()
        with(reportPackage) {
            packageRecord.accumulate("language", language)
            appVersion?.let {
                packageRecord.accumulate("appVersion", it)
            }
            appBuildVersion?.let {
                packageRecord.accumulate("appBuildVersion", it)
            }
            packageRecord.accumulate("sdkVersion", sdkVersion)
            packageRecord.accumulate("sdkCodeVersion", sdkCodeVersion)
            packageRecord.accumulate("engine", engine)
            // An empty installationSource is treated as absent, so no empty string is written.
            if (installationSource.isNotEmpty()) {
                packageRecord.accumulate("installationSource", installationSource)
            }
            bundle?.let {
                packageRecord.accumulate("bundle", it)
            }
            events?.let {
                val eventsArray = JSONArray()
                // Each event is already a JSON string. Parsing it here nests it as a real object,
                // and a string that is not a JSON object makes JSONObject throw JSONException.
                it.forEach { eventJson ->
                    eventsArray.put(JSONObject(eventJson))
                }
                packageRecord.accumulate("events", eventsArray)
            }
        }
        return packageRecord
    }
}
