package analytics.model

/**
 * One remote-config key with its value in each experiment group (group name to value).
 */
internal data class ExperimentParameter(val key: String, val values: Map<String, Any>)
