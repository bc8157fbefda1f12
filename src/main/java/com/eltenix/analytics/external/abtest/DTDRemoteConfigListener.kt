package com.eltenix.analytics.external.abtest

/**
 * The game's callback for A/B testing, passed to initializeWithAbTest. Each call comes from the
 * SDK's own queue, not from the game's thread.
 */
interface DTDRemoteConfigListener {
    /**
     * The remote config was received (Success), or did not arrive within the config wait (Failure).
     */
    fun onReceived(result: DTDRemoteConfigReceiveResult)

    /**
     * An experiment group is about to change the config; the game should wait for onChanged.
     */
    fun onPrepareToChange()

    /**
     * The config now holds the group's values (Success), or the experiment was dropped (Failure,
     * with the reason in error). On Success the game calls applyConfig to take part.
     */
    fun onChanged(result: DTDRemoteConfigChangeResult, error: Exception? = null)
}
