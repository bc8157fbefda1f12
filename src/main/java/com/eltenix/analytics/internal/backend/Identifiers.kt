package com.eltenix.analytics.internal.backend

/**
 * The ids that go with every request as headers; the backend ids are cleared for users other
 * than the active one.
 */
data class Identifiers(
    val deviceId: String,
    val previousDeviceId: String?,
    val userId: String?,
    val previousUserId: String?,
    var eltenixId: Long?,
    var crossPlatformEltenixId: Long?,
    var eltenixIdTimestamp: Long?
)
