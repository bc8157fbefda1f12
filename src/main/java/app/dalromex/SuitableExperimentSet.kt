/*
 * Wraps a mutable list of experiment ids and gives it a labelled toString.
 */
package app.dalromex

data class SuitableExperimentSet(
    var experimentIds: MutableList<Long>
) {
    override fun toString(): String = "SuitableExperiments(experimentIds=$experimentIds)"
}
