package abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.domain.User

internal class UserChangeHandler(private val abTestManager: AbTestManager) : (User) -> Unit {
    override fun invoke(prevUser: User) {
        // Does nothing without a listener or when the user is not counted.
        if (abTestManager.remoteConfigListener == null ||
            !abTestManager.userInfo.isUserCounting() ||
            abTestManager.remoteConfigListener == null
        ) {
            return
        }

        // Removes all activation state of the previous user before the state is rebuilt for the
        // new one.
        abTestManager.tasks.activationTask.stopTask()
        abTestManager.isActive = false
        abTestManager.experimentsStore.removeAudienceCheckMarks()
        abTestManager.eventStorage.experimentMarker = null
        abTestManager.eventStorage.eventProvider = null
        abTestManager.markerStorage.cacheExperimentMarker(null)
        abTestManager.experimentsStore.clearTemporaryProcessedExperiments()
        abTestManager.markerStorage.stopActiveExperiment()
        abTestManager.experimentState.createExperimentState()
        abTestManager.updateState()

        val marker = abTestManager.markerStorage.tryLoadExperimentMarker()
        when {
            marker != null -> abTestManager.applyExperiment(marker)
            // If the previous user was in a group, its config parameters are cleared and the
            // change is announced before new experiments load.
            abTestManager.markerStorage.isUserHasInvolvedGroup(prevUser) -> {
                abTestManager.remoteConfigStore.clearRemoteConfigParameters()
                abTestManager.remoteConfigListener?.onPrepareToChange()
                abTestManager.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Success)
                abTestManager.loadUserExperiments()
            }

            else -> abTestManager.loadUserExperiments()
        }
    }
}
