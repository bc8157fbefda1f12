/*
 * Sealed success-or-failure result with exactly two singleton cases, so a when over it is
 * exhaustive.
 */
package analytics.model

sealed class Outcome {
    object Success    :Outcome()
    object Failure    :Outcome()
}
