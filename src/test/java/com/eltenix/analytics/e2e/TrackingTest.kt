/*
 * Starts the SDK under COPPA with tracking disabled and checks that only a "ts" status with
 * isTrackingAllowed false is sent, while custom events are dropped. Turning tracking on starts a
 * session and sends a device record known by its uuid, not by the android id set beforehand.
 * Turning tracking off again sends a third "ts". No "ce" is received at any point, not even one
 * queued while tracking was on.
 */
package com.eltenix.analytics.e2e

import android.provider.Settings
import com.eltenix.analytics.external.DTDTrackingStatus
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tracking off and on, from the config and at run time, under COPPA. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest : SdkHarness() {

    /**
     * Codes of every event received so far, in arrival order.
     */
    private fun codes() = received().map { it.get("code").asString }

    @Test
    fun trackingOffSendsOnlyItsStatusAndOnStartsTheSdk() {
        // The android id is set first, so its absence from "di" below shows COPPA at work.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-7")
        DTDAnalytics.coppaControlEnable()
        start(DTDAnalyticsConfiguration().apply { trackingAvailability = DTDTrackingStatus.Disable })
        await("ts") { !it.get("isTrackingAllowed").asBoolean }
        DTDAnalytics.customEvent("whileOff")
        assertFalse(value(DTDAnalytics::getTrackingAvailability))
        // Only the status went out; the event sent while tracking was off is not received.
        assertEquals(listOf("ts"), codes())

        DTDAnalytics.setTrackingAvailability(true)
        await("ss")
        await("ts") { it.get("isTrackingAllowed").asBoolean }
        assertTrue(value(DTDAnalytics::getTrackingAvailability))
        // Under COPPA the device is known by its install UUID, not by its android id.
        val device = await("di").single()
        assertFalse(device.has("androidId"))
        // The device id read from the SDK is the uuid that "di" carried.
        assertEquals(device.get("uuid").asString, value(DTDAnalytics::getDeviceId))

        // Queued while tracking is on, then tracking is turned off before any send.
        DTDAnalytics.customEvent("queued")
        DTDAnalytics.setTrackingAvailability(false)
        DTDAnalytics.customEvent("afterOff")
        DTDAnalytics.sendBufferedEvents()
        // Three statuses: off at start, on, and off again.
        until("the second status") { codes().count { it == "ts" } == 3 }
        assertFalse(value(DTDAnalytics::getTrackingAvailability))
        Thread.sleep(1000) // a send still under way
        assertFalse(received().toString(), codes().contains("ce"))
    }
}
