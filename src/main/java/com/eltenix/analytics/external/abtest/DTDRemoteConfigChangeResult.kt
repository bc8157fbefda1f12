package com.eltenix.analytics.external.abtest

/**
 * Outcome of changing the config to an experiment group, see [DTDRemoteConfigListener.onChanged].
 */
enum class DTDRemoteConfigChangeResult {
    Success,
    Failure
}
