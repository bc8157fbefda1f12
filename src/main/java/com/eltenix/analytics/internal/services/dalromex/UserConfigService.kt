/*
 * Builds the game's effective config from an experiment marker. The stored experiment of the
 * active project with the marker's id supplies, for each of its parameters, the value of the
 * marker's group. Those values become abTestManager.config. getUserConfig then merges them over
 * the defaults, so a group value replaces the default of the same key.
 */
package com.eltenix.analytics.internal.services.dalromex

import app.dalromex.ExperimentMarker
import app.dalromex.ExperimentRecord
import app.version.ConfigHolder
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository

/**
 * The group's values are kept in abTestManager.config and laid over the game's defaults
 * (defaults.parameters) on each read.
 */
internal class UserConfigService(
    private val experimentsStorage: IRepository,
    private val stateManager: IStateManager,
    private val abTestManager: IAbTestManager,
    private val defaults: ConfigHolder
) : IUserConfigService {

    override fun toRemoteConfigParameters(marker: ExperimentMarker): Boolean {
        val projectId = stateManager.activeProject.idKey
        val experiment = experimentsStorage.getAll(ExperimentRecord.columnTypes)
            .map { it as ExperimentRecord }
            .firstOrNull { it.projectId == projectId && it.experimentId == marker.id } ?: return false
        val config = mutableMapOf<String, Any>()
        experiment.parameters.forEach { parameter ->
            val value = parameter.values[marker.group]
            // Any bad parameter returns before abTestManager.config is assigned, so the earlier
            // group values stay in place.
            if (!defaults.parameters.containsKey(parameter.key) || value == null) {
                Logger.error("[A/B-Test Module] Remote config key [${parameter.key}] is not among the defaults or has no value for group [${marker.group}]")
                return false
            }
            config[parameter.key] = value
        }
        abTestManager.config = config
        return true
    }

    override fun clearRemoteConfigParameters() {
        abTestManager.config = mapOf()
    }

    /**
     * Map plus keeps the right-hand value on equal keys: defaults {a=1, b=2} plus config {b=5}
     * gives {a=1, b=5}.
     */
    override fun getUserConfig(): Map<String, Any> = defaults.parameters + abTestManager.config
}
