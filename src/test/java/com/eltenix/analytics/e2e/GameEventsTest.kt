/*
 * Sends progression, tutorial, social, ad revenue and referrer events on one start with Info
 * logging. For each kind it makes refused calls next to valid ones, then awaits the backend's
 * events by code. It asserts their values and checks the refusal messages with logged.
 * sendBufferedEvents is called before waiting, so buffered events are sent without waiting for the
 * timer.
 */
package com.eltenix.analytics.e2e

import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Progression, tutorial, social, referrer(map) and ad revenue: one SDK start. */
@RunWith(RobolectricTestRunner::class)
class GameEventsTest : SdkHarness() {

    /**
     * Every event with the code across all received reports, duplicates included, so a second send
     * would show in the count.
     */
    private fun all(code: String) = received().filter { it.get("code").asString == code }

    @Test
    fun eachEventReachesTheBackendWithItsValues() {
        start(DTDAnalyticsConfiguration().apply { logLevel = DTDLogLevel.Info })
        // Waits for the session start before the game events.
        await("ss")

        // The finished progression goes out with its parameters and duration.
        DTDAnalytics.startProgressionEvent("", DTDStartProgressionEventParameters())
        DTDAnalytics.startProgressionEvent("dungeon", DTDStartProgressionEventParameters().apply { source = "map"; difficulty = 3 })
        // Refused for the negative spent. The progression stays open, so the next finish yields
        // the only pe event.
        DTDAnalytics.finishProgressionEvent("dungeon", DTDFinishProgressionEventParameters().apply {
            successfulCompletion = true; duration = 42; spent = mapOf("gold" to -1L)
        })
        DTDAnalytics.finishProgressionEvent("dungeon", DTDFinishProgressionEventParameters().apply {
            successfulCompletion = true; duration = 42; spent = mapOf("gold" to 5L); earned = mapOf("xp" to 7L)
        })
        val pe = await("pe").single()
        assertEquals("dungeon", pe.get("name").asString)
        // The start's source and difficulty are merged with the finish's success and duration into
        // one parameters object.
        assertEquals("""{"success":true,"source":"map","difficulty":3,"duration":42}""", pe.get("parameters").toString())
        assertEquals("""{"gold":5}""", pe.get("spent").toString())
        assertEquals("""{"xp":7}""", pe.get("earned").toString())
        assertTrue(logged("eventName is empty!") && logged("spent [gold] [-1] is less than the min"))
        DTDAnalytics.startProgressionEvent("arena")
        // After 1.1 s between start and finish, the duration is expected to be at least 2. Without
        // finish parameters, success is false.
        Thread.sleep(1100)
        DTDAnalytics.finishProgressionEvent("arena")
        val arena = await("pe") { it.get("name").asString == "arena" }.single().getAsJsonObject("parameters")
        assertTrue(arena.toString(), !arena.get("success").asBoolean && arena.get("duration").asInt >= 2)

        // Each tutorial step goes out once.
        DTDAnalytics.tutorial(1)
        // The repeated step is refused ("Tutorial step [1] is already used").
        DTDAnalytics.tutorial(1)
        DTDAnalytics.tutorial(2)
        // Connect and post.
        DTDAnalytics.socialNetworkConnect(DTDSocialNetwork.Facebook)
        // The empty reason is refused, so the single sp event is the newRecord post.
        DTDAnalytics.socialNetworkPost(DTDSocialNetwork.Twitter, "")
        DTDAnalytics.socialNetworkPost(DTDSocialNetwork.Twitter, "newRecord")
        // The ad revenue, and two impressions that the rules refuse.
        DTDAnalytics.adImpression("", 1.0, null, null)
        DTDAnalytics.adImpression("unityAds", -1.0, null, null)
        DTDAnalytics.adImpression("unityAds", 0.25, "mainMenu", "banner-1")
        DTDAnalytics.sendBufferedEvents()
        await("tr") { it.get("step").asInt == 2 }
        assertEquals(listOf(1, 2), all("tr").map { it.get("step").asInt })
        assertTrue(logged("Tutorial step [1] is already used"))
        assertEquals("facebook", await("sc").single().get("socialNetwork").asString)
        val post = await("sp").single()
        assertEquals(listOf("twitter", "newRecord"), listOf(post.get("socialNetwork").asString, post.get("postReason").asString))
        assertTrue(logged("reason is empty!"))
        val ad = await("adrv").single()
        assertEquals(listOf("unityAds", "mainMenu", "banner-1"), listOf("ad_network", "placement", "ad_unit").map { ad.get(it).asString })
        assertEquals(0.25, ad.get("revenue").asDouble, 0.0)
        assertTrue(logged("network is empty!") && logged("revenue [-1.0] is less than the min"))

        // The referrer goes out once; an empty one is refused.
        DTDAnalytics.referrer(mapOf())
        DTDAnalytics.referrer(mapOf(DTDReferralProperty.Source to "ads", DTDReferralProperty.Campaign to "spring"))
        // Refused because a referrer has already been sent. until waits for that log line.
        DTDAnalytics.referrer(mapOf(DTDReferralProperty.Source to "other"))
        val rf = await("rf").single()
        assertEquals(listOf("ads", "spring"), listOf(rf.get("source").asString, rf.get("campaign").asString))
        until("the second referrer refused") { logged("The referrer has been sent") }
        assertTrue(logged("utmData is empty!"))
        // Flushes and waits 500 ms so that a second rf, if one had been sent, would be counted.
        DTDAnalytics.sendBufferedEvents()
        Thread.sleep(500)
        assertEquals(1, all("rf").size)
    }
}
