/*
 * Holds one key and value pair that an experiment condition compares against.
 */
package app.dalromex

data class ConditionComparison(val key: String, val value: Any) {
    override fun toString(): String = "Comparison(key=$key, value=$value)"
}
