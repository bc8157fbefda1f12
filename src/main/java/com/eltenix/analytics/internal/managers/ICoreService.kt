package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User

/**
 * Creates and activates the project and its users in storage.
 */
interface ICoreService {

    /**
     * Receives the backend ids (eltenixId, crossPlatformEltenixId, timestamp); all null clears them.
     */
    var onSdkConfigUpdate: ((Long?, Long?, Long?) -> Unit)?

    fun createOrActivateProject(): Project

    fun createOrActivateUser(userId: String, project: Project, setByDefault: Boolean): User

    fun createOrActivateDefaultUser(userId: String, project: Project): User

    fun replaceUserId(user: User, userId: String): User

    fun checkUnityUserId(userId: String, project: Project)

    fun resetBackendIdentifiers()
}
