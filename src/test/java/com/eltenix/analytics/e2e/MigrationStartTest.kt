/*
 * Writes the older SDK's storage file with its own UsersStorages and IOUtils.saveStorage, then
 * starts the SDK. It checks that the user id, level, tracking flag, user data, tutorial progress
 * and known payment ids carry over. Tracking is off after the migration, so the test turns it on
 * before it awaits any events.
 */
package com.eltenix.analytics.e2e

import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.core.logic.UsersStorages
import com.eltenix.core.utils.IOUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first start of the SDK carries over what the older SDK left. */
@RunWith(RobolectricTestRunner::class)
class MigrationStartTest : SdkHarness() {

    private fun sent(code: String, field: String) =
        received().filter { it.get("code").asString == code }.map { it.get(field).asString }

    @Test
    fun firstStartCarriesTheOlderSdksUserOver() {
        // The older SDK's own classes write its files.
        val storages = UsersStorages()
        storages.setActiveUserId("player-7")
        storages.updateCurrentLevel(4)
        storages.setSessionCount(1) // tutorial step 1 done
        storages.dataStorage.addPayingId("order-1")
        storages.dataStorage.playerPreferences.setUserData(mapOf("name" to "Ann"))
        storages.setTrackingAvailable(false)
        // saveStorage must report success, or the start below would find nothing to migrate.
        assertTrue(IOUtils.saveStorage(app, storages, UsersStorages.NAME, false))

        start()
        assertEquals("player-7", value(DTDAnalytics::getUserId))
        assertEquals(4, value(DTDAnalytics::getCurrentLevel))
        assertFalse(value(DTDAnalytics::getTrackingAvailability))

        DTDAnalytics.setTrackingAvailability(true)
        // The session start carries the migrated level 4.
        assertEquals(4, await("ss").single().get("level").asInt)
        // The user data set in the older storage goes out in the pl event's parameters.
        assertEquals("Ann", await("pl").single().getAsJsonObject("parameters").get("name").asString)
        // Step 1 counts as done from the older data and is refused, so only step 2 goes out.
        DTDAnalytics.tutorial(1)
        DTDAnalytics.tutorial(2)
        // order-1 is a payment id the older SDK already knew and is refused, so only order-2 goes
        // out.
        DTDAnalytics.realCurrencyPayment("order-1", 1.0, "gems", "USD")
        DTDAnalytics.realCurrencyPayment("order-2", 2.0, "gems", "USD")
        DTDAnalytics.sendBufferedEvents()
        await("rp")
        assertEquals(listOf("2"), sent("tr", "step"))
        assertEquals(listOf("order-2"), sent("rp", "orderId"))
        // Every report since the start carries the migrated user id.
        assertTrue(routes.reports().all { it.ids["UserId"] == "player-7" })
    }
}
