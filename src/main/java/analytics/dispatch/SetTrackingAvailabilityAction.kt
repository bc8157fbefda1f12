/*
 * Passes the tracking flag to the sink unchanged, without validation; before start the call is
 * only logged.
 */
package analytics.dispatch

internal class SetTrackingAvailabilityAction(
    private val tracker: EventSinkHolder,
    private val value: Boolean,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { tracker.reportNotStarted("setTrackingAvailability"); return }
        sink.setTrackingAvailability(value)
    }
}
