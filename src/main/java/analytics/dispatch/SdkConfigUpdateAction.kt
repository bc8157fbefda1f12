package analytics.dispatch

import com.eltenix.analytics.internal.queue.QueueManager

/**
 * A new SDK config restarts the timers, which read their periods only when they start (the
 * config service has already updated the validator).
 */
internal class SdkConfigUpdateAction(private val components: ElteNixEventController) : () -> Unit {
    override fun invoke() = QueueManager.runIncoming {
        if (components.activityService.isActive) {
            components.timerService.resetTimers()
        }
    }
}
