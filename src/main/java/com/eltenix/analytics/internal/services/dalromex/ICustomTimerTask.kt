package com.eltenix.analytics.internal.services.dalromex

/**
 * A one-shot timer over a wait given in seconds.
 */
interface ICustomTimerTask {
    /**
     * The wait in seconds.
     */
    val holdUpTime: Double

    /**
     * Starts the wait (dropping any running one); block runs on the incoming queue when it ends.
     */
    fun launchTask(block: () -> Unit)

    /**
     * Ends the wait without running its block.
     */
    fun stopTask()

    /**
     * True from launchTask until the wait ends or is stopped.
     */
    fun isTimeoutValid(): Boolean
}
