/*
 * Tracks which experiment group the active user is in by pairing an in-memory marker with the
 * marker column of that user's experiment state rows. Every read loads the whole state table
 * through getAll and filters it by user id. Writes either insert a new state row or update an
 * existing one by its _id. A marker is meant to be cached first with cacheExperimentMarker and
 * only then stored by activateExperimentMarker, which does nothing while the cache is empty.
 */
package com.eltenix.analytics.internal.services.dalromex

import app.dalromex.AbTestExperimentState
import app.dalromex.ExperimentMarker
import app.dalromex.ExperimentRecord
import app.event.query.EventValue
import app.version.DeviceMetrics
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository

/**
 * The offered marker lives in memory until applied; the applied one is stored in the involvement
 * of the active user's state row for that experiment. initialData.landscape tells whether groups
 * of testing experiments are kept across starts.
 */
internal class InvolvedExperimentsService(
    private val experimentsStorage: IRepository,
    private val experimentsStateStorage: IRepository,
    private val stateManager: IStateManager,
    private val initialData: DeviceMetrics
) : IInvolvedExperimentsService {
    private var cachedMarker: ExperimentMarker? = null
    private var activeExperimentStarted = false

    /**
     * Loads every state row and keeps only those of userId, so each lookup reads the full table.
     */
    private fun userStates(userId: Long): List<AbTestExperimentState> =
        experimentsStateStorage.getAll(AbTestExperimentState.columnTypes)
            .map { it as AbTestExperimentState }
            .filter { it.userId == userId }

    private fun storedMarker(): ExperimentMarker? =
        userStates(stateManager.activeUser.idKey).firstOrNull { it.marker != null }?.marker

    override fun tryLoadExperimentMarker(): ExperimentMarker? {
        // Only an empty cache is refilled, and a cached marker wins over the stored one. When
        // nothing is stored, the cache stays null and the next call reads the table again.
        if (cachedMarker == null) cachedMarker = storedMarker()
        return cachedMarker
    }

    override fun cacheExperimentMarker(marker: ExperimentMarker?) {
        cachedMarker = marker
    }

    override fun getCacheExperimentMarker(): ExperimentMarker? = cachedMarker

    override fun clearExperimentMarker() {
        cachedMarker = null
        // Every stored marker of the user is cleared, not just the first, by saving null into each
        // row that holds one.
        userStates(stateManager.activeUser.idKey).filter { it.marker != null }.forEach { saveMarker(it, null) }
    }

    override fun isMarkedExperimentFound(): Boolean = tryLoadExperimentMarker() != null

    override fun isActiveExperimentStarted(): Boolean = activeExperimentStarted

    override fun startActiveExperiment() {
        activeExperimentStarted = true
    }

    override fun stopActiveExperiment() {
        activeExperimentStarted = false
    }

    override fun activateExperimentMarker() {
        val marker = cachedMarker ?: return
        val userId = stateManager.activeUser.idKey
        // The first row whose experimentId equals the marker id is reused. Without such a row, a
        // new row holding the marker is inserted.
        val state = userStates(userId).firstOrNull { it.experimentId == marker.id }
        if (state == null) {
            experimentsStateStorage.insert(AbTestExperimentState(userId = userId, experimentId = marker.id, marker = marker))
        } else {
            saveMarker(state, marker)
        }
    }

    private fun saveMarker(state: AbTestExperimentState, marker: ExperimentMarker?) {
        state.marker = marker
        // The row is matched on its _id column, so only this one state row is rewritten.
        experimentsStateStorage.update(listOf(EventParam("_id", EventValue.LongValue(state.idKey))), state)
    }

    override fun isNeedCacheTestingExperiment(): Boolean = initialData.landscape

    override fun isExperimentTesting(experimentId: Long): Boolean {
        val projectId = stateManager.activeProject.idKey
        return experimentsStorage.getAll(ExperimentRecord.columnTypes)
            .map { it as ExperimentRecord }
            .any { it.projectId == projectId && it.experimentId == experimentId && it.isTesting }
    }

    override fun isUserHasInvolvedGroup(user: User): Boolean = userStates(user.idKey).any { it.marker != null }
}
