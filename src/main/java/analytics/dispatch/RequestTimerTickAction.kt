package analytics.dispatch

import com.eltenix.analytics.internal.queue.QueueManager

/** Sends the buffered events from the incoming queue at each request timer tick. */
internal class RequestTimerTickAction(private val components: ElteNixEventController) : () -> Unit {
    override fun invoke() = QueueManager.runIncoming { components.sendBufferedEvents() }
}
