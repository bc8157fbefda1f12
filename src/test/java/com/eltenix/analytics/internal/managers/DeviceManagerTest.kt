/*
 * Builds a DeviceManager and the active project from a new CoreFactory on each start() call,
 * standing in for a new launch over the same Robolectric database. One test checks that the device
 * identifiers made on the first launch load unchanged on the second. The other changes
 * Logger.sdkVersion between launches and checks what sdkVersionIsChanged reports each time.
 * Logger.sdkVersion is global, so it is saved when the test instance is made and put back after
 * each test.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.core.CoreFactory
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.logger.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Each start() is a new launch on the same database: new factory, fresh repository caches.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceManagerTest {

    private val savedSdkVersion = Logger.sdkVersion

    @After
    fun restore() {
        Logger.sdkVersion = savedSdkVersion
    }

    /**
     * coppa is passed as DeviceManager's last argument; both tests use the default false.
     */
    private fun start(coppa: Boolean = false): Pair<DeviceManager, Project> {
        val factory = CoreFactory(RuntimeEnvironment.getApplication())
        val manager = DeviceManager(
            factory.platform, factory.identifiersStorage,
            factory.elteNixUuidStorage, factory.toolsStorage, coppa
        )
        val project = CoreManager("deviceAppKey", factory.projectStorage, factory.userStorage)
            .createOrActivateProject()
        return manager to project
    }

    @Test
    fun identifiersAreCreatedOnceAndKeptAcrossStarts() {
        val (first, project) = start()
        // The first call creates the identifiers; the second launch must load the same ones.
        val created = first.initializeDeviceId(project)
        val (second, sameProject) = start()
        val loaded = second.initializeDeviceId(sameProject)

        assertTrue(created.deviceIdentifier.isNotEmpty())
        assertEquals(created.idKey, loaded.idKey)
        assertEquals(created.deviceIdentifier, loaded.deviceIdentifier)
        // idKey, deviceIdentifier and uuid must all survive the restart unchanged.
        assertEquals(created.uuid, loaded.uuid)
    }

    @Test
    fun sdkVersionChangeIsSeenOnceOnTheNextStart() {
        Logger.sdkVersion = "2.3.2"
        // The first launch has no stored version, so the answer is null, not false.
        assertNull(start().first.sdkVersionIsChanged())
        // The same 2.3.2 again: false.
        assertEquals(false, start().first.sdkVersionIsChanged())
        Logger.sdkVersion = "2.4.0"
        // 2.3.2 becomes 2.4.0: true on this launch only.
        assertEquals(true, start().first.sdkVersionIsChanged())
        // The next launch on 2.4.0 sees no change again.
        assertEquals(false, start().first.sdkVersionIsChanged())
    }
}
