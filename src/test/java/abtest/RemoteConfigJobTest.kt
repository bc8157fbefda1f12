/*
 * Runs the remote config flow through the public API, from initializeWithAbTest to
 * DTDRemoteConfig, against a BackendStandIn. The backend serves one experiment, 7, whose only
 * condition is level >= 0. The test waits for onChanged, then checks the callback order and the
 * config of the chosen group. After applyConfig, it polls the received reports until an event
 * carries an abTest object with that experiment and group.
 */
package abtest

import analytics.model.BackendDispatcher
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
import org.robolectric.RuntimeEnvironment
import standin.AnalyticsRoutes
import standin.BackendStandIn
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The remote config flow from initializeWithAbTest and DTDRemoteConfig against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigJobTest {

    @Test
    fun theOfferedGroupBecomesTheAppliedConfig() {
        val standIn = BackendStandIn(0)
        val routes = AnalyticsRoutes.of(standIn).experiment(
            """{"id":7,"isTesting":false,"creationDate":1,"completionDate":0,
               "parameters":[{"key":"speed","values":{"a":"2","b":"3"}}],
               "conditions":[{"code":"user","searchPath":["level"],"conditionsType":"backend",
                              "comparison":{"key":">=","value":0}}]}"""
        )
        // The dispatcher must point at this server before the SDK starts, or the first requests go
        // elsewhere.
        BackendDispatcher.baseUrl = standIn.url()
        // Set before initialization. The experiment only sets speed, so color stays red whichever
        // group is chosen.
        DTDRemoteConfig.defaults = mapOf("speed" to "1", "color" to "red")

        // The listener is called from the SDK's threads while the test thread reads the list,
        // hence a thread-safe list and a latch.
        val calls = CopyOnWriteArrayList<String>()
        val changed = CountDownLatch(1)
        DTDAnalytics.initializeWithAbTest("abJobAppKey", RuntimeEnvironment.getApplication(), object : DTDRemoteConfigListener {
            override fun onReceived(result: DTDRemoteConfigReceiveResult) {
                calls += "received $result"
            }

            override fun onPrepareToChange() {
                calls += "prepare"
            }

            override fun onChanged(result: DTDRemoteConfigChangeResult, error: Exception?) {
                calls += "changed $result"
                changed.countDown()
            }
        })
        // Fails if no change is reported within 30 s.
        assertTrue(changed.await(30, TimeUnit.SECONDS))
        assertEquals(listOf("received Success", "prepare", "changed Success"), calls)
        // The SDK picks the group, so the test infers it: speed 2 means group a, anything else
        // group b.
        val group = if (DTDRemoteConfig.config["speed"] == "2") "a" else "b"
        assertEquals(mapOf("speed" to if (group == "a") "2" else "3", "color" to "red"), DTDRemoteConfig.config)

        // Applied, the group travels with the events that the next report carries.
        DTDRemoteConfig.applyConfig()
        DTDAnalytics.customEvent("afterApply")
        DTDAnalytics.sendBufferedEvents()
        // Polls every 100 ms for up to 30 s. If no report has an abTest event by then, marked()!!
        // throws and the test fails.
        val deadline = System.currentTimeMillis() + 30_000
        fun marked() = routes.reports().flatMap { it.events() }.firstOrNull { it.has("abTest") }
        while (marked() == null && System.currentTimeMillis() < deadline) Thread.sleep(100)
        val abTest = marked()!!.getAsJsonObject("abTest")
        assertEquals(7L, abTest.get("id").asLong)
        assertEquals(group, abTest.get("group").asString)
        standIn.stop()
    }
}
