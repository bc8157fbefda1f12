package com.eltenix.analytics.external.abtest

/**
 * Outcome of receiving the remote config, see [DTDRemoteConfigListener.onReceived].
 */
enum class DTDRemoteConfigReceiveResult {
    Success,
    Failure
}
