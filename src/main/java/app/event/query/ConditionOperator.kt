/*
 * Comparison operators; each symbol ends in a ? placeholder for a bound argument.
 */
package app.event.query

enum class ConditionOperator(val symbol: String) {
    JEST_ONE("=?"),
    EXCEPT_ONE("!=?")
}
