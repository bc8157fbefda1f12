/*
 * Keeps one restore mark per project in the subscription repository, telling whether the
 * restore-history event has already been sent. Each query or change first loads the mark for the
 * active project, creating and inserting an unsent one if none exists, and writes changes back by
 * its _id. isHistoryNeedReset compares the local and remote subscription config versions to decide
 * whether the mark should be cleared.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import app.event.query.EventValue
import app.event.query.BoolType
import app.event.query.LongType
import app.event.query.SelectParameter
import app.events.RestoreMark

internal class SubscriptionService(
    private val stateManager: StateManager,
    private val subscriptionRepository: IRepository
) : ISubscriptionService {

    /**
     * The lookup creates and stores a mark for the active project if it has none, so the first
     * check for a project returns true.
     */
    override fun isNeedRestoreHistory(): Boolean = !getOrCreateState().alreadySendRestoreEvent

    override fun markAsSendRestoredHistory() {
        val state = getOrCreateState()
        state.alreadySendRestoreEvent = true
        subscriptionRepository.update(listOf(EventParam("_id", EventValue.LongValue(state.idKey))), state)
    }

    override fun resetHistoryMark() {
        val state = getOrCreateState()
        state.alreadySendRestoreEvent = false
        subscriptionRepository.update(listOf(EventParam("_id", EventValue.LongValue(state.idKey))), state)
    }

    override fun isHistoryNeedReset(config: ConfigEntry): Boolean {
        val project = stateManager.activeProject
        val localConfigVersion = project.configuration.sbsConfigVersion
        val remoteConfigVersion = config.sbsConfigVersion
        // Zero on either side counts as no version, so local 0 with remote 4 gives false, while
        // local 3 with remote 4 gives true.
        if (localConfigVersion == 0L || remoteConfigVersion == 0L) return false
        return localConfigVersion != remoteConfigVersion
    }

    private fun getOrCreateState(): RestoreMark {
        val project = stateManager.activeProject
        val allStates = subscriptionRepository.getAll(listOf(
            SelectParameter("_id", LongType.instance),
            SelectParameter("projectId", LongType.instance),
            SelectParameter("alreadySendRestoreEvent", BoolType.instance)
        ))
        var state = allStates.firstOrNull {
            (it as RestoreMark).projectId == project.idKey
        } as? RestoreMark

        if (state == null) {
            // A new mark is built with id 1 and its sent flag false.
            state = RestoreMark(1, project.idKey, false)
            subscriptionRepository.insert(state)
        }
        return state
    }
}
