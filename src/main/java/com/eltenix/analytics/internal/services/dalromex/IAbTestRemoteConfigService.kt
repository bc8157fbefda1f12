package com.eltenix.analytics.internal.services.dalromex

import analytics.model.UserProperties
import app.dalromex.ExperimentRecord
import model.RemoteConfig

/**
 * The stored remote config of the active project (version, user properties, experiments) and the
 * active user's state for each experiment.
 */
internal interface IAbTestRemoteConfigService {
    /**
     * The stored config version, null before the first config.
     */
    val dalroMexProjectVersion: Long?

    fun deleteExpiredExperiments()

    fun getUserProperties(): UserProperties?

    /**
     * Stores that the active user may not take part in these experiments.
     */
    fun markAsRefused(experimentIds: List<Long>)

    fun prepareInitialState()

    fun applyRemoteConfig(config: RemoteConfig)

    fun applyExperiments(experiments: List<ExperimentRecord>)

    /**
     * Gives the active user a state row for each stored experiment and drops rows of experiments
     * no longer stored.
     */
    fun createExperimentState()

    fun deleteInactiveExperimentsState(userIds: List<Long>)
}
