package analytics.dispatch

import com.eltenix.analytics.internal.queue.QueueManager

/** A sent report counts as a sign of life, so the alive timer starts its period again. */
internal class ReportSendAction(private val components: ElteNixEventController) : () -> Unit {
    override fun invoke() = QueueManager.runIncoming {
        if (components.activityService.isActive) {
            components.timerService.resetAliveTimer()
        }
    }
}
