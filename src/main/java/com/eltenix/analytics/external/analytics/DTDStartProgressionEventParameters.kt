/*
 * Optional start data of a progression; clone copies both fields into a new holder, detached from
 * later edits.
 */
package com.eltenix.analytics.external.analytics

class DTDStartProgressionEventParameters {
    var source: String? = null
    var difficulty: Int? = null

    internal fun clone(): DTDStartProgressionEventParameters {
        return DTDStartProgressionEventParameters().also {
            it.source = source
            it.difficulty = difficulty
        }
    }
}
