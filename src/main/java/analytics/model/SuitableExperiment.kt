package analytics.model

/**
 * One experiment that the backend offered, with the group it picked for the user.
 */
internal data class SuitableExperiment(val id: Long, val group: String)
