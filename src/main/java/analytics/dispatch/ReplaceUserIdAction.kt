/*
 * Replaces one user id with another using the pair validation returns; a null result stops the
 * call, and no exclusion check is made.
 */
package analytics.dispatch

import com.eltenix.analytics.internal.validator.ValidatorRules

internal class ReplaceUserIdAction(
    private val tracker: EventSinkHolder,
    private val fromUserId: String,
    private val toUserId: String,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { tracker.reportNotStarted("replaceUserId"); return }
        val (from, to) = ValidatorRules.validateReplaceUserId(fromUserId, toUserId) ?: return
        sink.replaceUserId(from, to)
    }
}
