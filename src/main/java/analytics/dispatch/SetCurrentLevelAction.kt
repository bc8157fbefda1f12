/*
 * Sets the current level on the sink; the validated level is used, and a null from validation
 * returns before the sink is called.
 */
package analytics.dispatch

import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SetCurrentLevelAction(
    private val tracker: EventSinkHolder,
    private val level: Int,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { tracker.reportNotStarted("setCurrentLevel"); return }
        sink.setLevel(ValidatorRules.validateLevel("setCurrentLevel", level) ?: return)
    }
}
