package com.eltenix.analytics.e2e

import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.core.Core
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A full stack, sendBufferedEvents, a refused report sent later, and the request timer. */
@RunWith(RobolectricTestRunner::class)
class SendingTest : SdkHarness() {

    private fun names() = received().filter { it.get("code").asString == "ce" }.map { it.get("name").asString }

    @Test
    fun storedEventsArePostedAndARefusedReportIsSentLater() {
        routes.config("countForRequest", 3).config("timeForRequest", 600_000)
        start(DTDAnalyticsConfiguration().apply { logLevel = DTDLogLevel.Info })
        await("ss")
        until("the config answer") { standIn.received("/userdata").isNotEmpty() }

        // The third stored event fills the stack (countForRequest from the config): all three go out.
        listOf("c1", "c2", "c3").forEach { DTDAnalytics.customEvent(it) }
        until("the full stack") { names() == listOf("c1", "c2", "c3") }

        // A refused report stays stored and goes out with the next send.
        routes.refuseReports(1)
        val posts = standIn.received("/analytics").size
        DTDAnalytics.customEvent("retried")
        DTDAnalytics.sendBufferedEvents()
        until("the refused post") { standIn.received("/analytics").size > posts }
        Thread.sleep(500)
        assertEquals(3, names().size)
        DTDAnalytics.sendBufferedEvents()
        until("the report sent again") { names().contains("retried") }
        // A new launch in this JVM must not find the sent report still stored (a real one is a new process).
        until("the sent reports deleted") { ShadowLog.getLogs().count { it.msg.contains("sent successfully") } == routes.reports().size }
        Thread.sleep(300)

        // The request timer (timeForRequest of a new config) sends what is stored.
        Core.isInitialized = false // a new launch of the game
        routes.config("timeForRequest", 1000)
        start()
        until("the new config answer") { standIn.received("/config").size == 2 }
        Thread.sleep(1000)
        DTDAnalytics.customEvent("timed")
        until("the timer's send") { names().contains("timed") }
        assertEquals(received().toString(), 1, names().count { it == "retried" })
    }
}
