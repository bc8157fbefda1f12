package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User

/**
 * Picks the user to activate for one activation request.
 */
interface ICoreHelper {

    fun defineActiveUser(): User

    fun defineDefaultUser(): User

    fun activateUser(currentUser: User, project: Project): User
}
