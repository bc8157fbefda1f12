/*
 * Resets A/B test state after a user switch. It then either re-enters the stored experiment, rolls
 * back the previous user's applied group, or starts listening for events.
 */
package abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.domain.User

internal class UserChangeHandler(private val abTestManager: AbTestLogicImpl) : (User) -> Unit {
    override fun invoke(prevUser: User) {
        // Nothing is reset without a listener or when isUserCounting is false.
        if (abTestManager.remoteConfigListener == null ||
            !abTestManager.projectService.isUserCounting ||
            abTestManager.remoteConfigListener == null
        ) {
            return
        }

        // Clears the previous user's activation wait, audience marks, event marker and provider,
        // cached marker, temporary processed set and active experiment before rebuilding state.
        abTestManager.taskService.activationTask.stopTask()
        // A config wait that ran out for the previous user no longer stops the logic.
        abTestManager.timeExpired = false
        abTestManager.suitableExperimentsService.removeAudienceCheckMarks()
        abTestManager.eventController.setExperimentMarker(null)
        abTestManager.eventController.setEventProvider(null)
        abTestManager.involvedExperimentsService.cacheExperimentMarker(null)
        abTestManager.suitableExperimentsService.clearTemporaryProcessedExperiments()
        abTestManager.involvedExperimentsService.stopActiveExperiment()
        abTestManager.abTestRemoteConfigService.createExperimentState()
        abTestManager.updateAudienceState(null)

        val marker = abTestManager.involvedExperimentsService.tryLoadExperimentMarker()
        when {
            marker != null -> abTestManager.onExperimentReceived(marker)
            // If the previous user was in a group, their config parameters are cleared and
            // listeners are told of a change before event listening resumes.
            abTestManager.involvedExperimentsService.isUserHasInvolvedGroup(prevUser) -> {
                abTestManager.userConfigService.clearRemoteConfigParameters()
                abTestManager.remoteConfigListener?.onPrepareToChange()
                abTestManager.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Success)
                abTestManager.listenForEvents()
            }

            else -> abTestManager.listenForEvents()
        }
    }
}
