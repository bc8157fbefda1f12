package com.eltenix.analytics.external.abtest

import com.eltenix.analytics.internal.core.Core

/**
 * The game's entry to remote config and A/B testing. The defaults, the waits and the testing flag
 * are read when initializeWithAbTest runs, so they are set before that call.
 */
object DTDRemoteConfig {
    /**
     * Seconds to wait for the remote config before the listener is told Failure; 0 waits forever.
     */
    var configWait: Double
        get() = Core.abTestInitialData.width
        set(value) {
            Core.abTestInitialData.width = value
        }

    /**
     * Seconds within which an offered group must be applied, or the experiment is dropped.
     */
    var activationWait: Double
        get() = Core.abTestInitialData.height
        set(value) {
            Core.abTestInitialData.height = value
        }

    /**
     * Whether a group of a testing experiment is kept across starts.
     */
    var keepTestingExperiments: Boolean
        get() = Core.abTestInitialData.landscape
        set(value) {
            Core.abTestInitialData.landscape = value
        }

    /**
     * The game's default values; an experiment group can only change keys found here.
     */
    var defaults: Map<String, Any>
        get() = Core.abTestDefaultParamsCache.parameters
        set(value) {
            Core.abTestDefaultParamsCache.parameters = value
        }

    /**
     * The defaults with the values of the user's group laid over them; empty before A/B testing
     * has started.
     */
    val config: Map<String, Any?>
        get() = Core.abTestProxy.config

    /**
     * Takes part in the offered group: its values stay and later events carry the experiment.
     */
    fun applyConfig() = Core.abTestProxy.applyConfig()

    /**
     * Leaves the group or the pending offer and goes back to the defaults.
     */
    fun resetConfig() = Core.abTestProxy.resetConfig()
}
