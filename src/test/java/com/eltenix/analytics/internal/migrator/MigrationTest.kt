/*
 * Writes the files an older SDK leaves behind, the device udid and the serialized UsersStorages,
 * then starts a StateManager with a real Migration. It checks that the data landed in the new
 * tables. The active user, level, tracking flag and device identifier are read from the
 * StateManager. Tutorial steps, payment order ids and the people card are read through a second
 * CoreFactory, as the next launch would read them. A leftover UUID row is inserted before the
 * migration runs.
 */
package com.eltenix.analytics.internal.migrator

import app.events.PaymentMark
import app.tutorial.TutorialMark
import com.eltenix.analytics.internal.core.CoreFactory
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.managers.CoreManager
import com.eltenix.analytics.internal.managers.DeviceManager
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.core.data.consts.Gender
import com.eltenix.core.logic.UsersStorages
import com.eltenix.core.utils.IOUtils
import identifiers.DeviceIdHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import people.PeopleCard

@RunWith(RobolectricTestRunner::class)
class MigrationTest {

    private val context = RuntimeEnvironment.getApplication()
    private val appKey = "migrationAppKey"

    @Test
    fun firstStartCarriesTheOlderSdkFilesIntoTheTables() {
        // The older SDK's own classes write its files: the udid and the serialized user storages.
        val udid = DeviceIdHelper.getUdid(context)
        val storages = UsersStorages()
        storages.setActiveUserId("player-7")
        // Level 4 is expected as the active user's level.
        storages.updateCurrentLevel(4)
        storages.setSessionCount(1)
        // Session counts 1 and then 3 come back below as the tutorial steps [1, 3].
        storages.setSessionCount(3)
        storages.dataStorage.addPayingId("order-1")
        storages.dataStorage.playerPreferences.setUserData(mapOf("name" to "Ann", "gender" to Gender.Female))
        // Tracking off here is expected as trackingAvailable false on the migrated project.
        storages.setTrackingAvailable(false)
        // Must succeed, or the migration would have no storages file to read.
        assertTrue(IOUtils.saveStorage(context, storages, UsersStorages.NAME, false))

        val factory = CoreFactory(context)
        // A UUID row left by an earlier, unfinished migration: the new one must replace it.
        factory.elteNixUuidStorage.insert(ElteNixUuid(elteNixUUID = "stale"))
        val state = StateManager(
            DeviceManager(factory.platform, factory.identifiersStorage, factory.elteNixUuidStorage, factory.toolsStorage, false),
            CoreManager(appKey, factory.projectStorage, factory.userStorage),
            null,
            Migration(appKey, factory, context)
        )

        assertEquals("player-7", state.activeUser.userId)
        assertEquals(4, state.activeUser.level)
        // The project is marked as migrated after this first start.
        assertTrue(state.activeProject.isMigrated)
        assertFalse(state.activeProject.trackingAvailable)
        assertEquals(udid, state.activeDeviceIdentifiers.deviceIdentifier)

        // Read back from the database by the next launch.
        val next = CoreFactory(context)
        val userId = state.activeUser.idKey
        // Filtered to the migrated user's idKey; both session counts appear as steps, in the order
        // they were set.
        assertEquals(listOf(1, 3), next.tutorialMarkStorage.getAll(TutorialMark.buildColumns())
            .map { it as TutorialMark }.filter { it.userId == userId }.map { it.step })
        // The one paying id becomes the one payment mark.
        assertEquals(listOf("order-1"), next.paymentMarkStorage.getAll(PaymentMark.columns.getColumns())
            .map { (it as PaymentMark).orderId })
        // single() fails unless exactly one people card was written.
        val card = next.peopleCardStorage.getAll(PeopleCard.getColumns()).single() as PeopleCard
        assertEquals(userId, card.userId)
        // Gender is stored by its name, Female, inside the card's JSON.
        assertTrue(card.json.contains("\"Ann\"") && card.json.contains("\"Female\""))
        assertTrue(card.updated)
        // Both keys set on the older card are listed as changed, and the card is flagged as
        // updated.
        assertEquals(setOf("name", "gender"), card.changedKeys.toSet())
    }
}
