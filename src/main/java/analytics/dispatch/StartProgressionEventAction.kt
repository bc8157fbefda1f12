/*
 * Sends a start-progression event when invoked, after a sink check, validation of the cloned
 * parameters and an exclusion check on the event name.
 */
package analytics.dispatch

import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class StartProgressionEventAction(
    private val tracker: EventSinkHolder,
    private val parameters: DTDStartProgressionEventParameters,
    private val eventName: String,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { tracker.reportNotStarted("startProgressionEvent"); return }
        val validated = ValidatorRules.validateStartProgressionEvent(eventName, parameters.clone()) ?: return
        if (Validator.isExcluded("pe", eventName)) return
        // The constructor's event name is sent with the validated parameters, whereas the finish
        // action sends the name returned by validation.
        sink.sendStartProgressionEvent(eventName, validated)
    }
}
