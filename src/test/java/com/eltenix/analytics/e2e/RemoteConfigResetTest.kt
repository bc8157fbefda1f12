/*
 * Starts the SDK with A/B testing against two experiments, one open to level 0 and up and one
 * needing level 50, and checks that only the first is listed as suitable in the /offer request.
 * Once onChanged fires, the config holds one of that experiment's values. After applyConfig, a
 * custom event carries an abTest field. resetConfig then brings the config back to the defaults,
 * and a later event carries no abTest.
 */
package com.eltenix.analytics.e2e

import com.eltenix.analytics.external.abtest.DTDRemoteConfig
import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Beside abtest.RemoteConfigJobTest: only the experiment whose conditions the user meets is
 * offered, and after resetConfig the defaults apply and events carry no experiment.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigResetTest : SdkHarness() {

    /**
     * Builds an experiment with one parameter, speed, split into groups a and b, and a backend
     * condition that the user's level is at least minLevel.
     */
    private fun experiment(id: Long, minLevel: Int) =
        """{"id":$id,"isTesting":false,"creationDate":1,"completionDate":0,
           "parameters":[{"key":"speed","values":{"a":"2","b":"3"}}],
           "conditions":[{"code":"user","searchPath":["level"],"conditionsType":"backend",
                          "comparison":{"key":">=","value":$minLevel}}]}"""

    /**
     * Waits for the custom event of that name; single() fails if it was sent more than once.
     */
    private fun sent(name: String) = await("ce") { it.get("name").asString == name }.single()

    @Test
    fun aResetConfigGoesBackToTheDefaults() {
        // Experiment 8 asks for level 0 or more and experiment 9 for 50 or more; only 8 is
        // expected to suit the user.
        routes.experiment(experiment(8, 0)).experiment(experiment(9, 50))
        // Set before initializing, so "1" is the value the reset must return to.
        DTDRemoteConfig.defaults = mapOf("speed" to "1")
        val changed = CountDownLatch(1)
        DTDAnalytics.initializeWithAbTest(KEY, app, object : DTDRemoteConfigListener {
            override fun onReceived(result: DTDRemoteConfigReceiveResult) {}
            override fun onPrepareToChange() {}
            override fun onChanged(result: DTDRemoteConfigChangeResult, error: Exception?) = changed.countDown()
        })
        // onChanged counts the latch down; the wait gives up after WAIT_S seconds and the
        // assertion then fails.
        assertTrue(changed.await(WAIT_S, TimeUnit.SECONDS))
        val asked = JsonParser.parseString(standIn.received("/offer").single().text).asJsonObject
        assertEquals(JsonParser.parseString("[8]"), asked.get("suitableExperiments"))
        // Either group may be chosen, so both of its values are accepted.
        assertTrue(DTDRemoteConfig.config["speed"] in listOf("2", "3"))

        DTDRemoteConfig.applyConfig()
        DTDAnalytics.customEvent("applied")
        DTDAnalytics.sendBufferedEvents()
        // The event is sent after applyConfig, and only then is abTest expected.
        assertTrue(sent("applied").has("abTest"))
        DTDRemoteConfig.resetConfig()
        // Polled rather than asserted at once, so a reset that shows up late still passes.
        until("the defaults") { DTDRemoteConfig.config == mapOf("speed" to "1") }
        DTDAnalytics.customEvent("afterReset")
        DTDAnalytics.sendBufferedEvents()
        // Sent after the reset, so the experiment must no longer be attached.
        assertFalse(sent("afterReset").has("abTest"))
    }
}
