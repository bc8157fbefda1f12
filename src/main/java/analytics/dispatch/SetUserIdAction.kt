/*
 * Sets the user id from validation's result, which goes straight to the sink with no early return,
 * unlike the other validated actions.
 */
package analytics.dispatch

import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SetUserIdAction(
    private val tracker: EventSinkHolder,
    private val userId: String,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { tracker.reportNotStarted("setUserId"); return }
        sink.setUserId(ValidatorRules.validateUserId("setUserId", userId))
    }
}
