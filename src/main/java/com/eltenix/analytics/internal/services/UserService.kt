/*
 * Manages the active analytics user and its saved progress. User identity, the list of users and
 * device ids come from the state manager. Level and resource-aggregation changes are written to
 * the user repository, keyed by the user's "_id". Tutorial steps are stored in a separate
 * repository, while the current location is kept only in memory. Listeners set through the
 * nullable callbacks are told when the active user changes, when the level changes and which user
 * ids were removed.
 */
package com.eltenix.analytics.internal.services

import app.event.query.ConditionOperator
import app.event.query.EventValue
import app.event.query.LongType
import app.event.query.SelectParameter
import app.event.query.IntType
import app.progress.Location
import app.tutorial.TutorialMark
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository

internal class UserService(
    private val stateManager: IStateManager,
    private val userRepository: IRepository,
    private val tutorialRepository: IRepository,
) : IUserService {

    override var userIsChanged: ((User) -> Unit)? = null
    override var levelIsChanged: (() -> Unit)? = null
    override var usersIdsForDelete: ((List<Long>) -> Unit)? = null
    override var location: Location? = null
        private set
    /**
     * Starts false and is only ever set to true here; alwaysNeedRequest reports it.
     */
    private var idsRequestEnabled = false

    override fun activateUser(userId: String) {
        val oldUser = stateManager.activeUser
        stateManager.activateUser(userId)
        // Compares idKey values, so activating the same user again fires no callback; the listener
        // receives the previous user.
        if (oldUser.idKey != stateManager.activeUser.idKey) {
            userIsChanged?.invoke(oldUser)
        }
    }

    override fun replaceUserId(user: User, userId: String) {
        stateManager.replaceUserId(user, userId)
    }

    override val activeUserId: String?
        get() = stateManager.activeUser.userId

    override fun isDefaultUser(): Boolean {
        return stateManager.activeUser.isDefaultUser
    }

    override fun alwaysNeedRequest() = idsRequestEnabled

    override fun turnOnIdsRequest() {
        idsRequestEnabled = true
    }

    override fun hasBackendIds(): Boolean {
        val activeDeviceIds = stateManager.activeDeviceIdentifiers
        // Both the id and its timestamp must be present; an id without a timestamp counts as
        // missing.
        return activeDeviceIds.eltenixId != null && activeDeviceIds.eltenixIdTimestamp != null
    }

    override fun removeInactiveUsersData(users: List<User>) {
        val params = mutableListOf<EventParam>()
        val ids = mutableListOf<Long>()
        users.forEach {
            ids.add(it.idKey)
            params.add(EventParam("_id", EventValue.LongValue(it.idKey)))
        }
        // With an empty list the delete is skipped, but usersIdsForDelete is still invoked with an
        // empty list.
        if (params.size != 0) {
            userRepository.delete(users, params, ConditionOperator.JEST_ONE)
        }
        usersIdsForDelete?.invoke(ids)
    }

    override fun resourceAggregation(isActive: Boolean) {
        val user = stateManager.activeUser
        // The shared active user object is changed in place and then saved under its idKey, so
        // readers of stateManager see the new value at once.
        user.resourceAggregationEnable = isActive
        userRepository.update(
            listOf(
                EventParam(
                    "_id",
                    EventValue.LongValue(user.idKey)
                )
            ), user
        )

        Logger.debug(buildString {
            append("Resource aggregation is ")
            append(
                if (isActive) "Enable"
                else "Disable"
            )
        })
    }

    override var userLevel: Int
        get() = stateManager.activeUser.level
        set(currentLevel) {
            val user = stateManager.activeUser
            user.level = currentLevel
            userRepository.update(
                listOf(
                    EventParam(
                        "_id",
                        EventValue.LongValue(user.idKey)
                    )
                ), user
            )
            // Fires only after the repository update has been called.
            levelIsChanged?.invoke()
        }

    override fun activateLocation(location: Location) {
        Logger.info("Activated ProgressionEvent: [${location.name}]")

        // Replaces any earlier location without logging that it was dropped.
        this.location = location
    }

    override fun clearLocation(writeLog: Boolean) {
        val activeLocation = location
        // Logs only when a location was set and writeLog is true; the location is cleared in every
        // case.
        if (activeLocation != null && writeLog) {
            Logger.warning("The location: ${activeLocation.name} has been canceled")
        }
        location = null
    }

    override fun isTutorialStepMarked(step: Int): Boolean {
        val user = stateManager.activeUser
        // Only userId and step take part in the match below, so the first constructor argument
        // does not affect the result.
        val mark = TutorialMark(-1, user.idKey, step)
        // Loads every stored mark and scans them in memory, so the cost grows with the size of the
        // tutorial table.
        return tutorialRepository
            .getAll(
                listOf(
                    SelectParameter("_id", LongType.instance),
                    SelectParameter("userId", LongType.instance),
                    SelectParameter("step", IntType.instance)
                )
            )
            .any {
                val stored = it as TutorialMark
                stored.userId == mark.userId && stored.step == mark.step
            }
    }

    override fun markTutorialStep(step: Int) {
        // Prevents duplicates: calling markTutorialStep(3) twice for the same user inserts one row
        // and logs once.
        if (isTutorialStepMarked(step)) {
            return
        }

        val user = stateManager.activeUser
        val mark = TutorialMark(-1, user.idKey, step)
        tutorialRepository.insert(mark)
        Logger.info("The tutorial step [$step] is saved")
    }

    override fun getInactiveUsers(): List<User> {
        return stateManager.inactiveUser
    }

    override fun getAllUsers(): List<User> {
        return stateManager.allUsers
    }

    override fun changeCurBalanceSentMark(mark: Boolean) {
        // Only the in-memory flag changes; unlike level, nothing is written to userRepository
        // here.
        stateManager.activeUser.balanceIsSent = mark
    }

    override fun isBalanceSentForActiveUser(): Boolean {
        return stateManager.activeUser.balanceIsSent
    }
}
