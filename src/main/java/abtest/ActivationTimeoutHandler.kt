package abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.logger.Logger

/**
 * Runs when the activation hold-up timer fires. It does nothing when no suitable experiments
 * remain.
 */
internal class ActivationTimeoutHandler(private val abTestManager: AbTestManager) : () -> Unit {
    override fun invoke() {
        val availableExperiments = abTestManager.experimentsStore.getSuitableExperiments()
        if (availableExperiments.isEmpty()) {
            return
        }

        // While the activation timeout is still valid, pending backend offers are processed
        // instead of failing.
        if (abTestManager.tasks.activationTask.isTimeoutValid()) {
            abTestManager.offerReceiver.receiveAbBackendOffers()
            return
        }

        // Only after the timeout has expired and an offer is still awaited are the experiments
        // refused and activation cancelled.
        if (abTestManager.isWaitingForOffer) {
            val exception =
                Exception("[A/B-Test Module] Offer from eltenix not received within the allotted ${abTestManager.tasks.activationTask.holdUpTime} seconds")
            abTestManager.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, exception)
            abTestManager.experimentsStore.markAsProcessed(availableExperiments)
            Logger.info("[A/B-Test Module] Suitable experiments [$availableExperiments] marked as refused")
            abTestManager.cancelActivation()
        }
    }
}
