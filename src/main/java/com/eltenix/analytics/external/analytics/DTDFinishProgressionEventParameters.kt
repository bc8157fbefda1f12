package com.eltenix.analytics.external.analytics

/**
 * A duration of 0 or less lets the SDK count the seconds since the progression started.
 */
class DTDFinishProgressionEventParameters {
    var duration: Int = 0
    var successfulCompletion: Boolean = false
    var spent: Map<String, Long> = mapOf()
    var earned: Map<String, Long> = mapOf()

    internal fun clone(): DTDFinishProgressionEventParameters {
        return DTDFinishProgressionEventParameters().also {
            it.duration = duration
            it.successfulCompletion = successfulCompletion
            it.spent = spent.toMap()
            it.earned = earned.toMap()
        }
    }
}
