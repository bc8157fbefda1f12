/*
 * On a level change, refreshes audience state, then rechecks suitable experiments.
 */
package abtest

internal class LevelChangedAction(private val abTestManager: AbTestLogicImpl) : () -> Unit {
    override fun invoke() {
        abTestManager.updateAudienceState(null)
        abTestManager.checkSuitableExperiments(null)
    }
}
