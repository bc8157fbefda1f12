/*
 * Mutable settings holder passed to DTDAnalytics.initialize. Its fields start as Unknown or null.
 * clone copies all four into a new instance, so changing the copy leaves the original untouched.
 */
package com.eltenix.analytics.external.analytics

import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.DTDTrackingStatus

class DTDAnalyticsConfiguration {
    var logLevel = DTDLogLevel.Unknown
    var currentLevel: Int? = null
    var userId: String? = null
    var trackingAvailability = DTDTrackingStatus.Unknown

    internal fun clone(): DTDAnalyticsConfiguration {
        return DTDAnalyticsConfiguration().let {
            it.logLevel = logLevel
            it.currentLevel = currentLevel
            it.userId = userId
            it.trackingAvailability = trackingAvailability
            it
        }
    }

    /**
     * Puts each field on its own line as name:value, printing null fields as "null".
     */
    override fun toString(): String {
        return buildString {
            append("logLevel:$logLevel")
            append("\ncurrentLevel:$currentLevel")
            append("\nuserId:$userId")
            append("\ntrackingAvailability:$trackingAvailability")
        }
    }
}
