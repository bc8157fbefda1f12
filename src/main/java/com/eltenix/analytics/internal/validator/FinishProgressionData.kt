package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters

/**
 * The checked name and parameters of a finished progression.
 */
internal data class FinishProgressionData(
    val eventName: String,
    val parameters: DTDFinishProgressionEventParameters
)
