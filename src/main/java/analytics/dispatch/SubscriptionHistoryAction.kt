/*
 * Sends subscription history when invoked: the list of strings is validated into the JSON objects
 * the sink takes, then checked against exclusion before sending.
 */
package analytics.dispatch

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SubscriptionHistoryAction(
    private val tracker: EventSinkHolder,
    private val history: List<String>,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { tracker.reportNotStarted("subscriptionHistory"); return }
        // A null result drops the whole history.
        val validated = ValidatorRules.validateSubscriptionHistory(history) ?: return
        if (Validator.isExcluded("sbsr", null)) return
        sink.sendSubscriptionHistory(validated)
    }
}
