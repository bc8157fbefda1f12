package com.eltenix.analytics.internal.platform

/**
 * Device facts that do not change while the app runs.
 *
 * @property deviceVersionKey OS version name, e.g. "14"
 * @property osKey OS name
 * @property timezoneOffset offset from UTC in minutes
 * @property odin SHA-1 of the android id, null when there is none
 */
data class DeviceConstants(
    val deviceVersionKey: String,
    val osKey: String,
    val manufacturer: String,
    val model: String,
    val timezoneOffset: Int,
    val isRooted: Boolean,
    val userAgent: String,
    val androidId: String?,
    val odin: String?,
    val language: String,
    val apiLevel: Int
)
