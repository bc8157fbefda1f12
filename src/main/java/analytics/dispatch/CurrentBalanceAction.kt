/*
 * Sends the current balances, wrapped as Resources, when invoked, after a sink check, validation
 * and an exclusion check.
 */
package analytics.dispatch

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules
import event.Resources

internal class CurrentBalanceAction(
    private val tracker: EventSinkHolder,
    private val balances: Map<String, Long>,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { tracker.reportNotStarted("currentBalance"); return }
        val balance = ValidatorRules.validateCurrentBalance(Resources(balances))
        // Validation has already run by this point, so it happens even when the event is excluded;
        // a null balance also ends the action here.
        if (Validator.isExcluded("cb", null) || balance == null) return
        sink.sendCurrentBalance(balance)
    }
}
