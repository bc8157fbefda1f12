/*
 * Starts with a user id, level 6 and Warning logging, then waits for the di event so that a first
 * report exists. Each getter is compared with its configured value or with what that report
 * carried. The setters at the end must change what the getters return.
 */
package com.eltenix.analytics.e2e

import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each getter hands on its own stored value. */
@RunWith(RobolectricTestRunner::class)
class GettersTest : SdkHarness() {

    @Test
    fun gettersHandOnTheStoredValues() {
        start(DTDAnalyticsConfiguration().apply {
            userId = "player-4"; currentLevel = 6; logLevel = DTDLogLevel.Warning
        })
        await("di")
        // The first report's DeviceId header is what getDeviceId must return, and its first
        // package carries the SDK version.
        val report = routes.reports()[0]
        assertEquals(report.ids["DeviceId"], value(DTDAnalytics::getDeviceId))
        assertEquals("2.3.2", value(DTDAnalytics::getSdkVersion))
        assertEquals("2.3.2", report.body.getAsJsonArray("reports")[0].asJsonObject
            .getAsJsonArray("packages")[0].asJsonObject.get("sdkVersion").asString)
        assertEquals("player-4", value(DTDAnalytics::getUserId))
        assertEquals(6, value(DTDAnalytics::getCurrentLevel))
        assertTrue(value(DTDAnalytics::getTrackingAvailability))
        assertEquals(DTDLogLevel.Warning, DTDAnalytics.logLevel)
        // The account id must be non-empty and must not simply be the user id or the device id.
        val account = value(DTDAnalytics::getObfuscatedAccountId)!!
        assertFalse(account.isEmpty() || account == "player-4" || account == report.ids["DeviceId"])

        // Both setters take effect at once for the getters.
        DTDAnalytics.setCurrentLevel(7)
        DTDAnalytics.logLevel = DTDLogLevel.Debug
        assertEquals(7, value(DTDAnalytics::getCurrentLevel))
        assertEquals(DTDLogLevel.Debug, DTDAnalytics.logLevel)
    }
}
