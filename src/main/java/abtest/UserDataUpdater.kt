package abtest

import analytics.model.UserStats

internal class UserDataUpdater(private val abTestManager: AbTestManager) : (UserStats) -> Unit {
    override fun invoke(userData: UserStats) {
        // Fills a missing first version from the current app version before saving.
        if (userData.firstVersion == null) {
            userData.firstVersion = abTestManager.userInfo.appData.appVersion
        }
        abTestManager.saveUserData(userData)
        // Events are re-evaluated only when no experiment is currently marked.
        if (abTestManager.markerStorage.tryLoadExperimentMarker() == null) {
            abTestManager.handleEvent(null)
        }
    }
}
