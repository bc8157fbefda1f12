/*
 * Sends a level's resource balance only once the sink exists, validation returns resources and the
 * lu event is not excluded.
 */
package analytics.dispatch

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class LevelUpAction(
    private val tracker: EventSinkHolder,
    private val level: Int,
    private val balance: Map<String, Long>,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { tracker.reportNotStarted("levelUp"); return }
        // The validated resources, not the raw balance map, are what the sink receives; a null
        // result ends the call.
        val resources = ValidatorRules.validateLevelUp(level, balance) ?: return
        if (Validator.isExcluded("lu", null)) return
        sink.sendBalanceForLevel(level, resources)
    }
}
