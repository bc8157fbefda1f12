package model

import analytics.model.UserProperties
import app.dalromex.ExperimentRecord

/**
 * Result of the A/B config request: the received config, or why there is none.
 */
internal sealed class AbTestConfig

/**
 * The project's A/B config version with its experiments and the user's properties.
 */
internal data class RemoteConfig(
    val version: Long,
    val experiments: List<ExperimentRecord>,
    val userProperties: UserProperties?
) : AbTestConfig()

/** The backend answered with an error or an unreadable config. */
internal object AbTestConfigError : AbTestConfig()

/** The backend could not be reached. */
internal object AbTestConfigNoConnection : AbTestConfig()
