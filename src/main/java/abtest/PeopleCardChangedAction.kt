/*
 * On a people card change, refreshes audience state, then rechecks experiments.
 */
package abtest

internal class PeopleCardChangedAction(private val abTestManager: AbTestLogicImpl) : () -> Unit {
    override fun invoke() {
        abTestManager.updateAudienceState(null)
        abTestManager.checkSuitableExperiments(null)
    }
}
