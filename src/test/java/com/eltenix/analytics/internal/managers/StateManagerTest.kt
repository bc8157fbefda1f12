/*
 * Walks StateManager through user switching and renaming on one database, then starts again to
 * check what was stored. The first user is the default one, keyed by the device identifier.
 * Activating alice renames that same record, bob gets a new one, and activating alice again picks
 * her record back, leaving bob inactive. Replacing alice with carol keeps alice as previousUserId
 * and clears eltenixId. A new start finds carol active and two users in all.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.core.CoreFactory
import com.eltenix.analytics.internal.migrator.IMigration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StateManagerTest {

    /** A new launch on the same database, with no older-SDK files to migrate. */
    private fun start(userId: String? = null): StateManager {
        val factory = CoreFactory(RuntimeEnvironment.getApplication())
        val deviceManager = DeviceManager(
            factory.platform, factory.identifiersStorage,
            factory.elteNixUuidStorage, factory.toolsStorage, false
        )
        val coreManager = CoreManager("stateAppKey", factory.projectStorage, factory.userStorage)
        // The migration does nothing, so only rows this test's StateManager wrote are read.
        return StateManager(deviceManager, coreManager, userId, object : IMigration {
            override fun migrateData(activeProject: com.eltenix.analytics.internal.domain.Project) {}
        })
    }

    @Test
    fun switchesAndReplacesUsers() {
        val state = start()
        val deviceUser = state.activeUser
        assertTrue(deviceUser.isDefaultUser)
        // The default user's id is the device identifier itself.
        assertEquals(state.activeDeviceIdentifiers.deviceIdentifier, deviceUser.userId)

        // The default user is renamed; another named id gets its own record; a known id is reused.
        state.activateUser("alice")
        // Same idKey: the default record was renamed, not replaced.
        assertEquals(deviceUser.idKey, state.activeUser.idKey)
        assertEquals("alice", state.activeUser.userId)
        state.activateUser("bob")
        val bob = state.activeUser
        // bob is a second record with a new idKey.
        assertNotEquals(deviceUser.idKey, bob.idKey)
        state.activateUser("alice")
        assertEquals(deviceUser.idKey, state.activeUser.idKey)
        // Only bob is left inactive; alice's record is the active one.
        assertEquals(listOf(bob.idKey), state.inactiveUser.map { it.idKey })

        // Renaming the active user keeps the old id as previous and clears the backend ids.
        state.updateDeviceIdentifiers(5L, 6L, 7L)
        state.replaceUserId(state.activeUser, "carol")
        assertEquals("carol", state.activeUser.userId)
        assertEquals("alice", state.activeUser.previousUserId)
        // eltenixId was set just above and is null after the rename.
        assertNull(state.activeDeviceIdentifiers.eltenixId)

        val restarted = start()
        assertEquals("carol", restarted.activeUser.userId)
        // Two users, not three, because alice took over the default user's record.
        assertEquals(2, restarted.allUsers.size)
    }
}
