/*
 * Asks the sink whether transaction history must be restored; with no sink the callback receives
 * false and the not-started error is logged.
 */
package analytics.dispatch

internal class IsRestoreTransactionHistoryRequiredAction(
    private val tracker: EventSinkHolder,
    private val callback: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { callback(false); tracker.reportNotStarted("isRestoreTransactionHistoryRequired"); return }
        sink.isRestoreTransactionHistoryRequired(callback)
    }
}
