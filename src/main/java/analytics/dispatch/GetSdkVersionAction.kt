/*
 * Gives the callback the started sink's SDK version, or an empty string plus a not-started error
 * while no sink exists.
 */
package analytics.dispatch

/**
 * Hands the SDK version to the callback.
 */
internal class GetSdkVersionAction(
    private val tracker: EventSinkHolder,
    private val callback: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Read once into a local, so the volatile field cannot turn null between the check and the
        // call.
        val sink = tracker.eventSink
        if (sink == null) { callback(""); tracker.reportNotStarted("getSdkVersion"); return }
        sink.getSdkVersion(callback)
    }
}
