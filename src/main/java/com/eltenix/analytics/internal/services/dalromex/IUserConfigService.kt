package com.eltenix.analytics.internal.services.dalromex

import app.dalromex.ExperimentMarker

/**
 * The config the game reads: its defaults with the values of the user's group laid over them.
 */
internal interface IUserConfigService {
    /**
     * Lays the values of the marker's group over the defaults. False when the experiment is not
     * stored, or one of its keys is not among the defaults or has no value for the group.
     */
    fun toRemoteConfigParameters(marker: ExperimentMarker): Boolean

    fun clearRemoteConfigParameters()

    fun getUserConfig(): Map<String, Any>
}
