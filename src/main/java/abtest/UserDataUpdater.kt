/*
 * Fills a missing firstVersion with the current app version and updates audience state with the
 * stats. It rechecks experiments only when no experiment marker is stored.
 */
package abtest

import analytics.model.UserStats

internal class UserDataUpdater(private val abTestManager: AbTestLogicImpl) : (UserStats) -> Unit {
    override fun invoke(userData: UserStats) {
        if (userData.firstVersion == null) {
            userData.firstVersion = abTestManager.projectService.applicationData.appVersion
        }
        abTestManager.updateAudienceState(userData)
        if (abTestManager.involvedExperimentsService.tryLoadExperimentMarker() == null) {
            abTestManager.checkSuitableExperiments(null)
        }
    }
}
