package com.eltenix.analytics.e2e

import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.people.DTDGender
import com.eltenix.analytics.external.people.DTDUserCard
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The user card through DTDUserCard reaches the stand-in as people data ("pl"). */
@RunWith(RobolectricTestRunner::class)
class UserCardTest : SdkHarness() {

    /** The card as the stand-in knows it: every "pl" laid over the one before. */
    private fun card(): JsonObject = JsonObject().apply {
        // Only "pl" events whose parameters are an object are merged, and later keys overwrite
        // earlier ones. A "pl" with null parameters, as clearUser sends, is skipped.
        received().filter { it.get("code").asString == "pl" && it.get("parameters").isJsonObject }
            .forEach { pl -> pl.getAsJsonObject("parameters").entrySet().forEach { add(it.key, it.value) } }
    }

    @Test
    fun theCardGoesOutAsPeopleDataAndReadsBack() {
        start()
        DTDUserCard.setName("Ann")
        DTDUserCard.setEmail("ann@example.com")
        DTDUserCard.setPhone("+100")
        DTDUserCard.setPhoto("http://photo")
        DTDUserCard.setGender(DTDGender.Female)
        DTDUserCard.setAge(30)
        DTDUserCard.setCheater(true)
        DTDUserCard["coins"] = 10L
        DTDUserCard["ratio"] = 0.5
        DTDUserCard["vip"] = true
        DTDUserCard["nick"] = "a"
        DTDUserCard.increment("coins", 5L)
        // The unset key reads back as null here and is sent as "nick": null.
        DTDUserCard.unset("nick")

        assertEquals(15L, value<Any?> { DTDUserCard.getValue("coins", it) })
        assertEquals(2L, value<Any?> { DTDUserCard.getValue("gender", it) })
        assertEquals("Ann", value(DTDUserCard::getName))
        // The age set as the Int 30 reads back as the Long 30L.
        assertEquals(30L, value(DTDUserCard::getAge))
        assertNull(value<Any?> { DTDUserCard.getValue("nick", it) })
        DTDAnalytics.sendBufferedEvents()
        await("ch") { it.get("cheater").asBoolean }
        val expected = JsonParser.parseString(
            """{"name":"Ann","email":"ann@example.com","phone":"+100","photo":"http://photo","gender":2,"age":30,
               "cheater":true,"coins":15,"ratio":0.5,"vip":true,"nick":null}"""
        )
        // Polled until the merged card matches; JSON object equality does not depend on key order.
        until("the card at the stand-in") { card() == expected }

        DTDUserCard.clearUser()
        // clearUser is expected to send a "pl" whose parameters are JSON null.
        await("pl") { it.get("parameters").isJsonNull }
        assertNull(value<Any?> { DTDUserCard.getValue("coins", it) })
        // After the clear, the name reads back as the empty string, not null.
        assertEquals("", value(DTDUserCard::getName))
    }
}
