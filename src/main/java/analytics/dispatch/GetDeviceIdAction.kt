/*
 * Answers a device ID query through the sink, or with an empty string when no sink exists.
 */
package analytics.dispatch

internal class GetDeviceIdAction(
    private val tracker: EventSinkHolder,
    private val callback: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { callback(""); tracker.reportNotStarted("getDeviceId"); return }
        sink.getDeviceId(callback)
    }
}
