/*
 * Numeric codes for how a resource amount arose, stored as Long.
 */
package app.economy

enum class ResourceType(val value: Long) {
    Earned(0),
    Bought(1),
    Spent(2)
}
