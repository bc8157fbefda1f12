/*
 * Pairs a numeric id key with a group name string.
 */
package app.dalromex

data class ExperimentMarker(val idKey: Long, val group: String)
