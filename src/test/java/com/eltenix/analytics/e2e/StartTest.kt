package com.eltenix.analytics.e2e

import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.core.Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, with its error paths. */
@RunWith(RobolectricTestRunner::class)
class StartTest : SdkHarness() {

    @Test
    fun startFetchesTheConfigAndSendsDeviceSessionAndUser() {
        // A bad app key stops setup: logged, and the SDK stays unstarted.
        DTDAnalytics.initialize("", app)
        assertEquals("", value(DTDAnalytics::getUserId))
        until("the error lines") { logged("appKey is empty") && logged("not initialized yet") }
        assertTrue(standIn.received("/").isEmpty())

        Core.isInitialized = false // a new launch of the game
        routes.config("exclude", """{"version":1,"events":{"ce":["hidden"]}}""")
        start(DTDAnalyticsConfiguration().apply { userId = "player-1" })
        DTDAnalytics.initialize(KEY, app)
        assertTrue(logged("SDK is already initialized"))

        val session = await("ss").single()
        val report = routes.reports().single { it.events().contains(session) }
        assertEquals(listOf("di", "ss"), report.events().map { it.get("code").asString })
        assertEquals("player-1", report.ids["UserId"])
        assertEquals(KEY, report.app)

        // The config answer is stored and applied: its exclusion holds from then on.
        until("the config answer") { standIn.received("/userdata").isNotEmpty() }
        DTDAnalytics.customEvent("hidden")
        DTDAnalytics.customEvent("shown")
        DTDAnalytics.sendBufferedEvents()
        await("ce")
        assertEquals(listOf("shown"), received().filter { it.get("code").asString == "ce" }.map { it.get("name").asString })
    }
}
