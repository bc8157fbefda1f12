/*
 * Sends a named custom event with its parameter map when invoked, once a sink exists, validation
 * succeeds and the event name is not excluded.
 */
package analytics.dispatch

import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class CustomEventAction(
    private val tracker: EventSinkHolder,
    private val eventName: String,
    private val parameters: DTDCustomEventParameters,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { tracker.reportNotStarted("customEvent"); return }
        val validated = ValidatorRules.validateCustomEvent(eventName, parameters.params) ?: return
        if (Validator.isExcluded("ce", eventName)) return
        // The name and parameters come from the validated result rather than from the constructor
        // fields.
        sink.sendCustomEvent(validated.name, validated.params)
    }
}
