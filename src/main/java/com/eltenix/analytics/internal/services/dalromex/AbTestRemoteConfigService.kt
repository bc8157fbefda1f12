/*
 * Every read loads a whole table and filters it in memory by the active project's or active user's
 * idKey, and writes are matched by _id, projectId or userId. applyRemoteConfig inserts or updates
 * the project's row, and applyExperiments replaces the project's experiments.
 * createExperimentState then brings the active user's states in line with the stored experiments.
 * It adds a state for each new experiment and removes states whose experiment is gone.
 * markAsRefused turns runAbility off and makes a state where none exists.
 */
package com.eltenix.analytics.internal.services.dalromex

import analytics.model.UserProperties
import app.dalromex.AbTestExperimentState
import app.dalromex.DalroMexProject
import app.dalromex.ExperimentRecord
import app.event.query.ConditionOperator
import app.event.query.EventValue
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import model.RemoteConfig

/**
 * Keeps the remote config per project in abTestProject, its experiments in abTestExperiments and
 * each user's state per experiment in abTestExperimentsState. Dates are epoch milliseconds.
 */
internal class AbTestRemoteConfigService(
    private val projectStorage: IRepository,
    private val experimentsStorage: IRepository,
    private val experimentsStateStorage: IRepository,
    private val stateManager: IStateManager
) : IAbTestRemoteConfigService {

    /**
     * If several rows share a projectId, only the first one read back is used for version and user
     * properties.
     */
    private fun project(): DalroMexProject? = projectStorage.getAll(DalroMexProject.columnTypes)
        .map { it as DalroMexProject }
        .firstOrNull { it.projectId == stateManager.activeProject.idKey }

    private fun experiments(): List<ExperimentRecord> = experimentsStorage.getAll(ExperimentRecord.columnTypes)
        .map { it as ExperimentRecord }
        .filter { it.projectId == stateManager.activeProject.idKey }

    private fun userStates(): List<AbTestExperimentState> =
        experimentsStateStorage.getAll(AbTestExperimentState.columnTypes)
            .map { it as AbTestExperimentState }
            .filter { it.userId == stateManager.activeUser.idKey }

    private fun byId(model: AbTestExperimentState) = listOf(EventParam("_id", EventValue.LongValue(model.idKey)))

    override val dalroMexProjectVersion: Long?
        get() = project()?.version

    /**
     * Drops the experiments whose completion date has passed; 0 means no completion date.
     */
    override fun deleteExpiredExperiments() {
        val now = System.currentTimeMillis()
        // The range means 1 <= completionDate < now: with now = 1000, dates 0 and 1000 are kept
        // and 999 is deleted.
        experiments().filter { it.completionDate in 1 until now }.forEach {
            experimentsStorage.delete(listOf(it), listOf(EventParam("_id", EventValue.LongValue(it.idKey))), ConditionOperator.JEST_ONE)
        }
    }

    override fun getUserProperties(): UserProperties? = project()?.userProperties

    override fun markAsRefused(experimentIds: List<Long>) {
        val states = userStates()
        experimentIds.forEach { id ->
            val state = states.firstOrNull { it.experimentId == id }
            // A state is created when the user has none for that experiment, so a refusal is
            // stored even before createExperimentState has made one.
            if (state == null) {
                experimentsStateStorage.insert(
                    AbTestExperimentState(userId = stateManager.activeUser.idKey, experimentId = id, runAbility = false)
                )
            } else {
                state.runAbility = false
                experimentsStateStorage.update(byId(state), state)
            }
        }
    }

    /**
     * The stored experiments can match the active user before a new config arrives.
     */
    override fun prepareInitialState() {
        createExperimentState()
    }

    override fun applyRemoteConfig(config: RemoteConfig) {
        val project = project()
        // With no row for the active project yet, a new one is inserted carrying the config's
        // version and user properties.
        if (project == null) {
            projectStorage.insert(
                DalroMexProject(projectId = stateManager.activeProject.idKey, version = config.version, userProperties = config.userProperties)
            )
        } else {
            project.version = config.version
            project.userProperties = config.userProperties
            projectStorage.update(listOf(EventParam("_id", EventValue.LongValue(project.idKey))), project)
        }
    }

    /**
     * Replaces the project's stored experiments with these.
     */
    override fun applyExperiments(experiments: List<ExperimentRecord>) {
        val projectId = stateManager.activeProject.idKey
        val stored = experiments()
        // The delete is matched by projectId, so all of this project's rows go; the check skips
        // the call when nothing is stored.
        if (stored.isNotEmpty()) {
            experimentsStorage.delete(stored, listOf(EventParam("projectId", EventValue.LongValue(projectId))), ConditionOperator.JEST_ONE)
        }
        // Each record is given the active project's idKey before insert, whatever projectId it
        // carried, so experiments() finds it. User states are left alone here and only follow when
        // createExperimentState runs.
        experiments.forEach {
            it.projectId = projectId
            experimentsStorage.insert(it)
        }
    }

    override fun createExperimentState() {
        val userId = stateManager.activeUser.idKey
        val experimentIds = experiments().map { it.experimentId }
        val states = userStates()
        // States for experiments no longer stored for the project are deleted first.
        states.filter { !experimentIds.contains(it.experimentId) }.forEach {
            experimentsStateStorage.delete(listOf(it), byId(it), ConditionOperator.JEST_ONE)
        }
        // For example, experiments [1, 2, 3] and states for [2, 4] give: state 4 deleted, states 1
        // and 3 inserted. State 2 is kept as it is, so an earlier refusal stays.
        experimentIds.filter { id -> states.none { it.experimentId == id } }.forEach {
            experimentsStateStorage.insert(AbTestExperimentState(userId = userId, experimentId = it))
        }
    }

    override fun deleteInactiveExperimentsState(userIds: List<Long>) {
        // One read of all states serves every id. Each user with states gets one delete matched by
        // userId, and users without states are skipped.
        val states = experimentsStateStorage.getAll(AbTestExperimentState.columnTypes).map { it as AbTestExperimentState }
        userIds.forEach { userId ->
            val userStates = states.filter { it.userId == userId }
            if (userStates.isNotEmpty()) {
                experimentsStateStorage.delete(
                    userStates, listOf(EventParam("userId", EventValue.LongValue(userId))), ConditionOperator.JEST_ONE
                )
            }
        }
    }
}
