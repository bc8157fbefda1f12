/*
 * Callback that only schedules an ActivationTimeoutHandler for the same manager on the incoming
 * queue.
 */
package abtest

import com.eltenix.analytics.internal.queue.QueueManager

internal class ActivationCheckRunner(private val abTestManager: AbTestLogicImpl) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming(ActivationTimeoutHandler(abTestManager))
    }
}
