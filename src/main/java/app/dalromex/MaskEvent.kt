/*
 * Pairs an experiment id with the event codes of its conditions.
 */
package app.dalromex

class MaskEvent(
    val experimentId: Long,
    val eventCodes: MutableList<String>
)
