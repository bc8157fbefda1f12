package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry

/**
 * Whether the subscription history still has to be restored for the active project.
 */
internal interface ISubscriptionService {
    fun isNeedRestoreHistory(): Boolean

    fun markAsSendRestoredHistory()

    fun resetHistoryMark()

    /** True when a new config carries another non-zero subscription config version. */
    fun isHistoryNeedReset(config: ConfigEntry): Boolean
}
