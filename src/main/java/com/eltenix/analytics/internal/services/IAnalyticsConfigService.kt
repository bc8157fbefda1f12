package com.eltenix.analytics.internal.services

/**
 * Requests the SDK config and the backend ids of the active user.
 */
internal interface IAnalyticsConfigService {
    /** Called with the new eltenix id after the backend ids were stored. */
    var onIdentifiersUpdate: ((Long?) -> Unit)?

    /** Called after a received config was stored in the project. */
    var onSdkConfigUpdate: (() -> Unit)?

    fun receiveAnalyticsConfig()

    fun receiveUserBackendIds()

    fun resetUserBackendIds()
}
