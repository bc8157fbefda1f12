package analytics.dispatch

import com.eltenix.analytics.internal.queue.QueueManager

/** Schedules the background time update on the incoming queue. */
internal class RunIncomingBackgroundTimeAction(private val components: ElteNixEventController) : () -> Unit {
	/**
	 * The update itself runs later on the incoming queue, not on this thread.
	 */
	override fun invoke() = QueueManager.runIncoming(UpdateBackgroundTimeAction(components))
}
