package analytics.dispatch

import com.eltenix.analytics.internal.validator.Validator
import event.AppLaunchEvent

internal class FlashEventAction(private val components: ElteNixEventController) : () -> Unit {
    override fun invoke() {
        // Checked before the session lookup, so excluded launches never touch the activity
        // service.
        if (Validator.isExcluded("al", null)) return
        // No current session means no launch event is sent.
        val sessionId = components.activityService.sessionId ?: return
        val flash = AppLaunchEvent(sessionId)
        components.reportService.sendFlashEvent(flash)
    }
}
