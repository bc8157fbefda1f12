/*
 * Pairs two integers, x and y, as an internal value type compared field by field.
 */
package device

internal data class Resolution(
        val x: Int,
        val y: Int,
)
