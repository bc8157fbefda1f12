/*
 * Forwards one ad impression to the event sink when invoked, reporting the call as not started if
 * no sink exists, then validating the inputs and checking exclusion before sending.
 */
package analytics.dispatch

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class AdImpressionAction(
    private val tracker: EventSinkHolder,
    private val adNetwork: String,
    private val revenue: Double,
    private val placement: String?,
    private val adUnit: String?,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { tracker.reportNotStarted("adImpression"); return }
        // A null validation result ends the action with nothing sent.
        val data = ValidatorRules.validateAdImpression(
            adNetwork, revenue, placement, adUnit,
        ) ?: return
        if (Validator.isExcluded("adrv", null)) return
        sink.sendAdImpression(data)
    }
}
