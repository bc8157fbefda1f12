/*
 * Two condition kinds, each paired with a fixed lowercase string code.
 */
package app.dalromex

enum class ConditionType(val code: String) {
    BACKEND("backend"),
    LOCAL("local")
}
