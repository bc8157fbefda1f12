/*
 * Callback that forwards the listed experiments to the remote config service to delete their
 * state.
 */
package abtest

internal class InactiveExperimentsCleaner(private val abTestManager: AbTestLogicImpl) : (List<Long>) -> Unit {
    override fun invoke(experiments: List<Long>) {
        abTestManager.abTestRemoteConfigService.deleteInactiveExperimentsState(experiments)
    }
}
