/*
 * Reacts to the server's answer on A/B-test offers by taking one of three paths, all run inside
 * QueueManager.runIncoming and all acting on the shared AbTestLogicImpl. An empty answer counts as
 * a refusal. An expired activation timeout ends the attempt, but only while in foreground.
 * Otherwise the first involved experiment is cached as a marker and applied as remote config.
 */
package abtest

import analytics.model.SuitableExperiment
import app.dalromex.ExperimentMarker
import app.dalromex.SuitableExperimentSet
import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

internal class OffersReceivedCallback(
    private val logic: AbTestLogicImpl
) : (List<SuitableExperiment>, SuitableExperimentSet) -> Unit {

    override fun invoke(involvedExp: List<SuitableExperiment>, suitableExp: SuitableExperimentSet) {
        QueueManager.runIncoming {
            // The empty check comes before the timeout check, so a refusal is reported even when
            // the timeout has already passed.
            if (involvedExp.isEmpty()) {
                val e = Exception("[A/B-Test Module] Server refused to conduct the experiment")
                logic.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, e)
                logic.taskService.activationTask.stopTask()

//            сервер отказал в проведении эксперимента - помечаем экспы как отклоненные
                logic.abTestRemoteConfigService.markAsRefused(suitableExp.experimentIds)
                AbTestLogicImpl.resetState(logic)

                Logger.error(
                    "[A/B-Test Module] Suitable experiments [${suitableExp.experimentIds}] marked as refused"
                )
            }
            else if (!logic.taskService.activationTask.isTimeoutValid()) {
                // If the timeout has expired while in background, no branch runs: no failure is
                // reported and state is not reset here.
                if (logic.inForeground) {
                    val e = Exception("[A/B-Test Module] Offer from eltenix not received within the allotted ${logic.taskService.activationTask.holdUpTime} seconds")
                    logic.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, e)

//                    оффер не получен вовремя - нужно пометить экспы, чтоб не выбирать по ним оффера заново
                    logic.suitableExperimentsService.markAsProcessed(suitableExp.experimentIds)

                    Logger.info("[A/B-Test Module] Suitable experiments [${suitableExp.experimentIds}] marked as refused")
                    AbTestLogicImpl.resetState(logic)
                }
            }
            else {
                // Only the first involved experiment is used; any others in the list are ignored.
                val offer = involvedExp.firstOrNull()

                if (offer != null) {
                    val marker = ExperimentMarker(offer.id, offer.group)
                    Logger.info("[A/B-Test Module] Offer accept experiment id:[${offer.id}] group:[${offer.group}]")
                    logic.involvedExperimentsService.cacheExperimentMarker(marker)
                    logic.applyRemoteConfig(marker)
                }
            }
        }
    }
}
