/*
 * Answers an account ID query through the sink; when there is no sink yet, it answers with an
 * empty string and then reports the call as not started.
 */
package analytics.dispatch

internal class GetObfuscatedAccountIdAction(
    private val tracker: EventSinkHolder,
    private val callback: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { callback(""); tracker.reportNotStarted("getObfuscatedAccountId"); return }
        sink.getObfuscatedAccountId(callback)
    }
}
