/*
 * Application and SDK identity values; appVersion alone is mutable, and every other field is fixed
 * at construction.
 */
package com.eltenix.analytics.internal.platform

data class ApplicationData(
    var appVersion: String,
    val bundleId: String,
    val codeVersion: Long,
    val installSource: String,
    val sdkVersionName: String,
    val sdkVersionCode: Long,
    val platformEngine: String
)
