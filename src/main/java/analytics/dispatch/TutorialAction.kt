/*
 * Sends one tutorial step when invoked, after a sink check, validation and an exclusion check.
 */
package analytics.dispatch

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class TutorialAction(
    private val tracker: EventSinkHolder,
    private val tutorialStep: Int,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { tracker.reportNotStarted("tutorial"); return }
        val validated = ValidatorRules.validateTutorial(tutorialStep) ?: return
        // The exclusion check is keyed by the validated step itself, and that same value is what
        // the sink receives.
        if (Validator.isExcluded("tr", validated)) return
        sink.sendTutorialStep(validated)
    }
}
