/*
 * Sends a finish-progression event when invoked, after checking for a sink, validating a clone of
 * the parameters and checking the event name against exclusion.
 */
package analytics.dispatch

import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class FinishProgressionEventAction(
    private val tracker: EventSinkHolder,
    private val parameters: DTDFinishProgressionEventParameters,
    private val eventName: String,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { tracker.reportNotStarted("finishProgressionEvent"); return }
        val result = ValidatorRules.validateFinishProgressionEvent(
            eventName, parameters.clone(),
        ) ?: return
        if (Validator.isExcluded("pe", eventName)) return
        // Both the event name and the parameters sent are the ones returned by validation.
        sink.sendFinishProgressionEvent(result.eventName, result.parameters)
    }
}
