package abtest

/**
 * Drops saved state for the given experiments.
 */
internal class InactiveExperimentsCleaner(private val abTestManager: AbTestLogic2) : (List<Long>) -> Unit {
    override fun invoke(experiments: List<Long>) {
        abTestManager.abTestRemoteConfigService.deleteInactiveExperimentsState(experiments)
    }
}
