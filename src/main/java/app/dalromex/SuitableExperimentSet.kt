/*
 * Wraps a mutable list of experiment ids and gives it a labelled toString.
 */
package app.dalromex

data class SuitableExperimentSet(
    var suitableExperiments: MutableList<Long>
) {
    override fun toString(): String = "SuitableExperiments(suitableExperiments=$suitableExperiments)"
}
