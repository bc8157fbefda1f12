package analytics.dispatch

import com.eltenix.analytics.internal.validator.Validator
import event.AliveEvent

internal class FlashEventAction(private val components: ElteNixEventController) : () -> Unit {
    override fun invoke() {
        // Checked before the session lookup, so excluded alive events never touch the activity
        // service.
        if (Validator.isExcluded("al", null)) return
        // No current session means no alive event is sent.
        val sessionId = components.activityService.sessionId ?: return
        val aliveEvent = AliveEvent(sessionId)
        components.reportService.sendFlashEvent(aliveEvent)
    }
}
