/*
 * Answers a level query through the sink, or with 0 when no sink exists.
 */
package analytics.dispatch

internal class GetCurrentLevelAction(
    private val tracker: EventSinkHolder,
    private val callback: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        // The callback runs first, then the not-started report.
        if (sink == null) { callback(0); tracker.reportNotStarted("getCurrentLevel"); return }
        sink.getCurrentLevel(callback)
    }
}
