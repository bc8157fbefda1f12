package analytics.dispatch

import com.eltenix.analytics.internal.queue.QueueManager

/** Sends the alive event from the incoming queue at each alive timer tick. */
internal class AliveTimerTickAction(private val components: ElteNixEventController) : () -> Unit {
    override fun invoke() = QueueManager.runIncoming(FlashEventAction(components))
}
