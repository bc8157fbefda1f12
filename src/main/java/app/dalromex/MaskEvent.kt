/*
 * Pairs a numeric id key with a list of mask event key strings.
 */
package app.dalromex

class MaskEvent(
    val idKey: Long,
    val maskEventKeys: List<String>
)
