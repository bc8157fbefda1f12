/*
 * Passes the sink's user id to the callback; before start the callback gets an empty string
 * instead.
 */
package analytics.dispatch

internal class GetUserIdAction(
    private val tracker: EventSinkHolder,
    private val callback: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { callback(""); tracker.reportNotStarted("getUserId"); return }
        sink.getUserId(callback)
    }
}
