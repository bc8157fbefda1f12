package analytics.dispatch

import com.eltenix.analytics.internal.logger.Logger

/** Logs and sends the buffered events through the report service. */
internal class DispatchBufferedEventsAction(private val components: ElteNixEventController) : () -> Unit {
	/**
	 * Sends whatever is buffered; the log line is the only trace of this trigger.
	 */
	override fun invoke() {
		Logger.debug("There are enough events for dispatching")
		components.reportService.sendBufferedEvents()
	}
}
