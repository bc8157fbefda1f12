/*
 * Tracks foreground sessions for the active user by stamping foreground and background times on
 * the User and saving it through the repository, keyed by its _id. startActivity and stopActivity
 * must alternate, because the in-memory active flag rejects a second start and a stop without a
 * start. A session continues when the gap since the last background time is within the project's
 * session timeout. Otherwise a new session id is issued.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import app.event.query.EventValue

internal class ActivityService(
        private val stateManager: IStateManager,
        private val userRepository: IRepository
) : IActivityService {
    /**
     * Lives only in memory, so a new instance starts inactive whatever the stored User says.
     */
    private var active: Boolean = false

    override val isActive: Boolean
        get() = active

    override fun startActivity(): Boolean {
        if (isActive) {
            Logger.debug("Activity has already started")
            return false
        }
        val currentMillis = System.currentTimeMillis()
        val config = stateManager.activeProject.configuration
        val sessionTimeout = config.sessionTimeout

        val user: User = stateManager.activeUser

        user.lastForegroundTime = currentMillis
        // Example: with a timeout of 60000 ms and the last background time 30000 ms ago, the
        // session continues. At 90000 ms ago, or with no background time yet, a new session
        // starts.
        val isNewSession = user.lastBackgroundTime == null
                || currentMillis - user.lastBackgroundTime!! > sessionTimeout

        if (isNewSession) {
            // The start time doubles as the session id, and the background time is set too so that
            // isValidSession holds right away.
            user.sessionId = currentMillis
            user.lastBackgroundTime = currentMillis
            userRepository.update(listOf(EventParam("_id", EventValue.LongValue(user.idKey))), user)
        }
        active = true
        return isNewSession
    }

    override val isValidSession: Boolean get() {
        val currentMillis = System.currentTimeMillis()
        val config = stateManager.activeProject.configuration
        val sessionTimeout = config.sessionTimeout
        val user: User = stateManager.activeUser
        return !(user.lastBackgroundTime == null
                || currentMillis - user.lastBackgroundTime!! > sessionTimeout)
    }

    override fun stopActivity(): Long? {
        if (!isActive) return null
        val user: User = stateManager.activeUser
        if (user.lastForegroundTime != null) {
            val timeForeground = user.lastForegroundTime!!
            val timeBackground = System.currentTimeMillis()
            // Whole seconds, rounded down: 2500 ms gives 2.
            val duration = Math.floor((timeBackground - timeForeground).toDouble() / 1000)
            user.lastBackgroundTime = timeBackground
            userRepository.update(listOf(EventParam("_id", EventValue.LongValue(user.idKey))), user)
            active = false
            return duration.toLong()
        } else {
            Logger.error("LastForegroundTime is lost!")
        }
        return null
    }

    override val sessionId: Long?
        get() = stateManager.activeUser.sessionId

    /**
     * While active, moves the background stamp to now, so a later start measures the gap from this
     * moment.
     */
    override fun updateLastBackgroundTime() {
        if (!isActive) return
        val user: User = stateManager.activeUser
        user.lastBackgroundTime = System.currentTimeMillis()
        userRepository.update(listOf(EventParam("_id", EventValue.LongValue(user.idKey))), user)
    }

}
