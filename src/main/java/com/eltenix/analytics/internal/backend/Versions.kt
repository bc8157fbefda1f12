package com.eltenix.analytics.internal.backend

import org.json.JSONObject

/**
 * The versions the config and A/B config requests send, so that the backend answers for this
 * build; appBuildVersion is left out while unknown.
 */
class Versions(
    val sdkVersion: String,
    val sdkCodeVersion: Long,
    val appVersion: String,
    var appBuildVersion: String?,
    var excludeVersion: Long,
    val sbsConfigVersion: Long,
    val configVersion: Long
) {
    fun getJson(): String = JSONObject().apply {
        put("sdkVersion", sdkVersion)
        put("sdkCodeVersion", sdkCodeVersion)
        put("appVersion", appVersion)
        appBuildVersion?.let { put("appBuildVersion", it) }
        put("excludeVersion", excludeVersion)
        put("sbsConfigVersion", sbsConfigVersion)
        put("configVersion", configVersion)
    }.toString()
}
