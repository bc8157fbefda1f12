/*
 * Feeds a store referrer through InstallReferrerClient.setStoreReferrer before the start. It
 * checks that the referrer goes out as an rf event with the raw string in encrypted_source, and
 * that a manual referrer after it is refused. A second start in the same process must send no
 * further rf.
 */
package com.eltenix.analytics.e2e

import com.android.installreferrer.api.InstallReferrerClient
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.internal.core.Core
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The install referrer read at start goes out once, and no later referrer follows it. */
@RunWith(RobolectricTestRunner::class)
class InstallReferrerTest : SdkHarness() {

    private fun attributions() = received().filter { it.get("code").asString == "rf" }

    @Test
    fun theStoreReferrerGoesOutOnce() {
        val store = "utm_source=store&utm_campaign=launch"
        InstallReferrerClient.setStoreReferrer(store, 1_700_000_000L, 1_700_000_100L)
        start(DTDAnalyticsConfiguration().apply { logLevel = DTDLogLevel.Info })
        // The store string goes out unchanged, as encrypted_source.
        assertEquals(store, await("rf").single().get("encrypted_source").asString)

        DTDAnalytics.referrer(mapOf(DTDReferralProperty.Source to "ads"))
        until("the referrer refused") { logged("The referrer has been sent") }

        Core.isInitialized = false // a new launch of the game: the referrer is not read again
        start()
        // Waits, flushes and waits again, so that a second rf, if one were sent, would have
        // reached the backend before counting.
        Thread.sleep(1500)
        DTDAnalytics.sendBufferedEvents()
        Thread.sleep(1000)
        // Counts rf events over every received report, from both starts.
        assertEquals(1, attributions().size)
    }
}
