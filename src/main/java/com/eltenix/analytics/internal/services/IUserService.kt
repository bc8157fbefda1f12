package com.eltenix.analytics.internal.services

import app.progress.Location
import com.eltenix.analytics.internal.domain.User

/**
 * The active user, its level, tutorial steps and progression location.
 */
internal interface IUserService {
    /** Called with the user that was left when another user is activated. */
    var userIsChanged: ((User) -> Unit)?

    var levelIsChanged: (() -> Unit)?

    /** Called with the idKeys of the users whose data was removed. */
    var usersIdsForDelete: ((List<Long>) -> Unit)?

    val location: Location?

    val activeUserId: String?

    var userLevel: Int

    fun activateUser(userId: String)

    fun replaceUserId(user: User, userId: String)

    fun isDefaultUser(): Boolean

    fun alwaysNeedRequest(): Boolean

    fun turnOnIdsRequest()

    fun hasBackendIds(): Boolean

    fun removeInactiveUsersData(users: List<User>)

    fun resourceAggregation(isActive: Boolean)

    fun activateLocation(location: Location)

    fun clearLocation(writeLog: Boolean)

    fun isTutorialStepMarked(step: Int): Boolean

    fun markTutorialStep(step: Int)

    fun getInactiveUsers(): List<User>

    fun getAllUsers(): List<User>

    fun changeCurBalanceSentMark(mark: Boolean)

    fun isBalanceSentForActiveUser(): Boolean
}
