/*
 * Pairs an experiment id with a group name string.
 */
package app.dalromex

data class ExperimentMarker(val id: Long, val group: String)
