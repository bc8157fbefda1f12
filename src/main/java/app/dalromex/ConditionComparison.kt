/*
 * Holds the operator and the value that an experiment condition compares against.
 */
package app.dalromex

data class ConditionComparison(val operator: String, val value: Any) {
    override fun toString(): String = "Comparison(operator=$operator, value=$value)"
}
