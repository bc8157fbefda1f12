/*
 * Applies a received remote config. It reports Success when no experiment marker exists and the
 * config wait is valid or zero, stores the config when needed, and rebuilds experiment and
 * audience state. It then rechecks experiments if there is still no marker.
 */
package abtest

import model.RemoteConfig
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult

internal class RemoteConfigApplier(
    private val abTestManager: AbTestLogicImpl,
    private val config: RemoteConfig,
) : () -> Unit {
    override fun invoke() {
        val marker = abTestManager.involvedExperimentsService.tryLoadExperimentMarker()
        if (marker == null) {
            val timeoutValid = abTestManager.taskService.configTask.isTimeoutValid()
            // A hold-up time of 0.0 counts as no wait, so Success is still reported even though
            // the timeout is not valid.
            if (timeoutValid || abTestManager.taskService.configTask.holdUpTime == 0.0) {
                abTestManager.taskService.configTask.stopTask()
                abTestManager.remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Success)
            }
        }

        abTestManager.taskService.configTask.stopTask()

        val currentProjectVersion = abTestManager.abTestRemoteConfigService.dalroMexProjectVersion
        val hasTestingExperiments = config.experiments.any { it.isTesting }
        if (currentProjectVersion == null) {
            abTestManager.abTestRemoteConfigService.applyRemoteConfig(config)
            abTestManager.abTestRemoteConfigService.applyExperiments(config.experiments)
        } else if (currentProjectVersion != config.version || hasTestingExperiments) {
            abTestManager.abTestRemoteConfigService.applyRemoteConfig(config)
            abTestManager.abTestRemoteConfigService.applyExperiments(config.experiments)
        }

        abTestManager.abTestRemoteConfigService.createExperimentState()
        abTestManager.updateAudienceState(null)
        if (abTestManager.involvedExperimentsService.tryLoadExperimentMarker() == null) {
            abTestManager.checkSuitableExperiments(null)
        }
    }
}
