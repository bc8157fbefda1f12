/*
 * Decides what happens when the activation wait fires. With no suitable experiments it does
 * nothing. While the timeout still holds, it requests the backend offers. Otherwise, in the
 * foreground, it reports a failure, refuses those experiments and resets the manager.
 */
package abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.logger.Logger

internal class ActivationTimeoutHandler(private val abTestManager: AbTestLogicImpl) : () -> Unit {
    override fun invoke() {
        val availableExperiments = abTestManager.suitableExperimentsService.getSuitableExperiments()
        if (availableExperiments.isEmpty()) {
            return
        }

        // A still-valid timeout means the offer may yet arrive, so backend offers are requested
        // instead of failing.
        if (abTestManager.taskService.activationTask.isTimeoutValid()) {
            abTestManager.abTestConfigService.receiveAbBackendOffers()
            return
        }

        // Only after the timeout has expired, and while the app is in the foreground, are the
        // experiments refused and activation cancelled.
        if (abTestManager.inForeground) {
            val exception =
                Exception("[A/B-Test Module] Offer from eltenix not received within the allotted ${abTestManager.taskService.activationTask.holdUpTime} seconds")
            abTestManager.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, exception)
            abTestManager.suitableExperimentsService.markAsProcessed(availableExperiments)
            Logger.info("[A/B-Test Module] Suitable experiments [$availableExperiments] marked as refused")
            AbTestLogicImpl.resetState(abTestManager)
        }
    }
}
