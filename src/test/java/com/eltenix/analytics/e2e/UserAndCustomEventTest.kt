package com.eltenix.analytics.e2e

import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** User id and custom event, with their refused input. */
@RunWith(RobolectricTestRunner::class)
class UserAndCustomEventTest : SdkHarness() {

    /** Waits for the custom event of that name; returns the user id its report was sent under. */
    private fun userOf(name: String): String? {
        val event = await("ce") { it.get("name").asString == name }.single()
        return routes.reports().single { it.events().contains(event) }.ids["UserId"]
    }

    @Test
    fun customEventsGoOutWithTheirParametersUnderTheActiveUser() {
        start()
        val typed = DTDCustomEventParameters().add("i", 3).add("l", 4L).add("d", 2.5).add("s", "x").add("b", true)
        DTDAnalytics.customEvent("typed", typed)
        DTDAnalytics.customEvent("")
        DTDAnalytics.customEvent("tooMany", DTDCustomEventParameters().apply { repeat(21) { add("k$it", it) } })
        DTDAnalytics.setUserId("player-2") // the default user, known by the device id, is renamed
        DTDAnalytics.customEvent("afterSet")
        DTDAnalytics.sendBufferedEvents()
        assertEquals(JsonParser.parseString("""{"i":3,"l":4,"d":2.5,"s":"x","b":true}"""),
            await("ce") { it.get("name").asString == "typed" }.single().get("parameters"))
        assertEquals("player-2", userOf("afterSet"))
        assertTrue(logged("eventName is empty") && logged("more than the 20 permitted"))

        DTDAnalytics.setUserId("player-3") // from a named user: its session ends, a new one starts
        DTDAnalytics.customEvent("afterSecondSet")
        DTDAnalytics.sendBufferedEvents()
        assertEquals("player-3", userOf("afterSecondSet"))
        DTDAnalytics.replaceUserId("", "player-9")
        DTDAnalytics.replaceUserId("player-3", "player-4")
        DTDAnalytics.customEvent("afterReplace")
        DTDAnalytics.sendBufferedEvents()
        assertEquals("player-4", userOf("afterReplace"))
        assertEquals("player-4", value(DTDAnalytics::getUserId))
        assertTrue(logged("fromUserId is empty"))
        assertEquals(listOf("typed", "afterSet", "afterSecondSet", "afterReplace"),
            received().filter { it.get("code").asString == "ce" }.map { it.get("name").asString })
    }
}
