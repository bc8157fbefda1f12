package com.eltenix.analytics.e2e

import com.eltenix.analytics.external.abtest.DTDRemoteConfig
import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.external.analytics.DTDAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The A/B waits: an offer that comes after DTDRemoteConfig.activationWait is refused, the listener is
 * told Failure and the config stays at the defaults.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigWaitTest : SdkHarness() {

    @Test
    fun aLateOfferFailsAndKeepsTheDefaults() {
        // The answer comes 3000 ms late, three times the 1.0 s activationWait set below, so it
        // misses the wait.
        routes.offerDelay(3000).experiment(
            """{"id":5,"isTesting":false,"creationDate":1,"completionDate":0,
               "parameters":[{"key":"speed","values":{"a":"2","b":"3"}}],
               "conditions":[{"code":"user","searchPath":["level"],"conditionsType":"backend",
                              "comparison":{"key":">=","value":0}}]}"""
        )
        DTDRemoteConfig.defaults = mapOf("speed" to "1")
        DTDRemoteConfig.activationWait = 1.0
        // Capacity 4: put blocks the listener if more than four results pile up unread.
        val changed = ArrayBlockingQueue<Pair<DTDRemoteConfigChangeResult, Exception?>>(4)
        DTDAnalytics.initializeWithAbTest(KEY, app, object : DTDRemoteConfigListener {
            override fun onReceived(result: DTDRemoteConfigReceiveResult) {}
            override fun onPrepareToChange() {}
            override fun onChanged(result: DTDRemoteConfigChangeResult, error: Exception?) {
                changed.put(result to error)
            }
        })
        // poll returns null after WAIT_S seconds, and !! then fails the test.
        val (result, error) = changed.poll(WAIT_S, TimeUnit.SECONDS)!!
        assertEquals(DTDRemoteConfigChangeResult.Failure, result)
        // The message quotes the same 1.0 that activationWait was set to above.
        assertTrue(error!!.message!!.contains("within the allotted 1.0 seconds"))
        // Experiment 5 suits level 0 and up, so only its late arrival keeps speed at the default.
        assertEquals(mapOf("speed" to "1"), DTDRemoteConfig.config)
    }
}
