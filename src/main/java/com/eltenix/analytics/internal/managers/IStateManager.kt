/*
 * Declares the state contract the SDK reads and changes: the active project and user, switching
 * and renaming users, the device identifiers with their eltenix ids, and device and version data.
 * Users and identifiers are the only mutable parts; the rest are read-only views.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.Versions
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution

interface IStateManager {

    val activeProject: Project

    val activeUser: User

    fun activateUser(userId: String)

    fun replaceUserId(user: User, userId: String)

    val allUsers: List<User>

    val inactiveUser: List<User>

    fun getIdentifiers(user: User): Identifiers

    val activeDeviceIdentifiers: DeviceIdentifiers

    /**
     * Null arguments are accepted; StateManager passes three nulls to clear the ids after renaming
     * the active user.
     */
    fun updateDeviceIdentifiers(
        eltenixId: Long?,
        crossPlatformEltenixId: Long?,
        eltenixIdTimestamp: Long?
    )

    val deviceConstants: DeviceConstants

    val deviceResolution: DeviceResolution

    val advertisingId: AdvertisingIdResult

    /**
     * The referrer arrives through the callback instead of a return value.
     */
    fun getReferrerData(installReferrer: (String) -> Unit)

    val version: Versions

    val applicationData: ApplicationData

    val deviseOwner: DTDPlatformOwner
}
