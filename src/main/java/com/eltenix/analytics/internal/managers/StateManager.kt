/*
 * Keeps the session state for one active project and user, built once in the constructor from
 * DeviceManager and CoreManager. The constructor's order matters: it registers the config
 * callback, creates or activates the project, migrates data, resolves device ids and then picks
 * the user. deviceIdentifiers is a cache that is changed in place by updateDeviceIdentifiers,
 * either directly or through the callback on coreManager, and each change is written back through
 * deviceManager.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.Versions
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.migrator.IMigration
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution

class StateManager(
    var deviceManager: DeviceManager,
    var coreManager: CoreManager,
    userId: String?,
    migration: IMigration
) : IStateManager {

    override val activeProject: Project
    /**
     * Cached ids. Reading activeDeviceIdentifiers replaces this object, so later updates change
     * the reloaded one.
     */
    private var deviceIdentifiers: DeviceIdentifiers
    override var activeUser: User
        private set
    private var sdkVersionName: String
    private var sdkVersionCode: Long
    private var appVersion: String

    init {
        // Versions are captured once here, so version keeps these values, while applicationData
        // calls getAppVersion again on each read.
        sdkVersionName = deviceManager.getAppVersion().sdkVersionName
        sdkVersionCode = deviceManager.getAppVersion().sdkVersionCode
        appVersion = deviceManager.getAppVersion().appVersion

        // Sends SDK config updates from coreManager into updateDeviceIdentifiers, so they change
        // the cache and are persisted.
        coreManager.onSdkConfigUpdate = UpdateIdentifiersCallback()

        activeProject = coreManager.createOrActivateProject()

        // The result is only logged. A null result counts as unchanged.
        val sdkVersionIsChanged = deviceManager.sdkVersionIsChanged()
        if (sdkVersionIsChanged == true) Logger.debug("SDK version updated")

        // Migration runs once the project exists and before device ids are loaded.
        migration.migrateData(activeProject)

        var identifiers = deviceManager.initializeDeviceId(activeProject)
        // The set returned by checkUnityCustomUUID, not the raw one, becomes the cache.
        deviceIdentifiers = deviceManager.checkUnityCustomUUID(identifiers)
        coreManager.checkUnityUserId(deviceIdentifiers.deviceIdentifier, activeProject)
        // A null userId makes the device id the user id, with the flag true. An empty string
        // activates the default user for the device id. Any other value activates that user, with
        // the flag false.
        activeUser = userId?.let {
            if (it.isEmpty())
                coreManager.createOrActivateDefaultUser(
                    deviceIdentifiers.deviceIdentifier,
                    activeProject
                )
            else
                coreManager.createOrActivateUser(
                    userId,
                    activeProject,
                    false
                )
        } ?: run {
            coreManager.createOrActivateUser(
                deviceIdentifiers.deviceIdentifier,
                activeProject,
                true
            )
        }
    }

    override val inactiveUser: List<User>
        get() {
            // The list is built from allUsers, so only the active project's users are included,
            // and the active user is removed by idKey.
            val inactiveUserList = ArrayList<User>()
            for (user in allUsers) {
                if (user.idKey != activeUser.idKey &&
                    user.projectId == activeProject.idKey
                ) inactiveUserList.add(user)
            }
            return inactiveUserList
        }

    override fun activateUser(userId: String) {
        // There is no null case here: an empty string selects the default user, as it does in the
        // constructor.
        activeUser = if (userId.isEmpty()) {
            coreManager.createOrActivateDefaultUser(
                deviceIdentifiers.deviceIdentifier,
                activeProject
            )
        } else {
            coreManager.createOrActivateUser(userId, activeProject, false)
        }
    }

    override fun replaceUserId(user: User, userId: String) {
        val newUser = coreManager.replaceUserId(user, userId)
        // Only renaming the active user changes state. The new record replaces activeUser, and its
        // eltenix ids are cleared and persisted.
        if (newUser.idKey == activeUser.idKey) {
            activeUser = newUser
            updateDeviceIdentifiers(null, null, null)
        }
    }

    /**
     * Uses the cached device ids, not a fresh reload, together with the given user's current and
     * previous ids.
     */
    override fun getIdentifiers(user: User) = Identifiers(
        deviceIdentifiers.deviceIdentifier,
        deviceIdentifiers.previousDeviceIdentifier,
        user.userId,
        user.previousUserId,
        deviceIdentifiers.eltenixId,
        deviceIdentifiers.crossPlatformEltenixId,
        deviceIdentifiers.eltenixIdTimestamp
    )

    override val activeDeviceIdentifiers: DeviceIdentifiers
        get() {
            // Each read reloads from deviceManager and overwrites the cache.
            deviceIdentifiers = deviceManager.initializeDeviceId(activeProject)
            return deviceIdentifiers
        }

    override val allUsers: List<User>
        get() {
            val allUserList = ArrayList<User>()
            // Users of other projects are skipped. The list is rebuilt from coreManager on each
            // read.
            for (user in coreManager.getAllUsers()) {
                if (user.projectId == activeProject.idKey) {
                    allUserList.add(user)
                }
            }
            return allUserList
        }

    override val version: Versions
        get() {

            val applicationBuildVersion = activeProject.applicationBuildVersion
            val excludeVersion = activeProject.configuration.exclude?.version
            val sbsVersion = activeProject.configuration.sbsConfigVersion
            // A new object is built on each read from the captured SDK versions and the current
            // project configuration.
            val version =
                Versions(
                    sdkVersionName,
                    sdkVersionCode,
                    appVersion,
                    null,
                    0,
                    sbsVersion,
                    0
                )
            // Absent values keep the null/0 placeholders.
            if (applicationBuildVersion != null) {
                version.appBuildVersion = applicationBuildVersion
            }
            if (excludeVersion != null) {
                version.excludeVersion = excludeVersion
            }

            return version
        }

    override val applicationData: ApplicationData
        get() {
            return deviceManager.getAppVersion()
        }

    override val deviceConstants: DeviceConstants
        get() {
            return deviceManager.deviceConstants
        }

    override val deviceResolution: DeviceResolution
        get() {
            return deviceManager.deviceResolution
        }

    override val advertisingId: AdvertisingIdResult
        get() {
            return deviceManager.advertisingId
        }

    /**
     * When the callback runs depends on deviceManager.
     */
    override fun getReferrerData(installReferrer: (String) -> Unit) {
        deviceManager.getReferrer(installReferrer)
    }

    override fun updateDeviceIdentifiers(
        eltenixId: Long?,
        crossPlatformEltenixId: Long?,
        eltenixIdTimestamp: Long?
    ) {
        // The cached object is changed in place and then stored under the active project. Passing
        // nulls clears the ids.
        deviceIdentifiers.eltenixId = eltenixId
        deviceIdentifiers.crossPlatformEltenixId = crossPlatformEltenixId
        deviceIdentifiers.eltenixIdTimestamp = eltenixIdTimestamp

        deviceManager.updateIdentifiersRepository(deviceIdentifiers, activeProject)
    }

    override val deviseOwner: DTDPlatformOwner
        get() {
            return deviceManager.deviseOwner
        }

    /**
     * As an inner class it calls this manager's updateDeviceIdentifiers, so the callback sees the
     * current cache.
     */
    private inner class UpdateIdentifiersCallback : Function3<Long?, Long?, Long?, Unit> {
        override fun invoke(eltenixId: Long?, crossPlatformEltenixId: Long?, eltenixIdTimestamp: Long?) {
            updateDeviceIdentifiers(eltenixId, crossPlatformEltenixId, eltenixIdTimestamp)
        }
    }
}
