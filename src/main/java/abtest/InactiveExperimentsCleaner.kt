package abtest

/**
 * Drops saved state for the given experiments.
 */
internal class InactiveExperimentsCleaner(private val abTestManager: AbTestManager) : (List<ExperimentInternal>) -> Unit {
    override fun invoke(experiments: List<ExperimentInternal>) {
        abTestManager.experimentState.deleteInactiveExperimentsState(experiments)
    }
}
