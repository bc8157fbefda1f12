package com.eltenix.analytics.internal.validator

/**
 * The checked name and parameters of a custom event.
 */
internal data class CustomEventData(
    val name: String,
    val params: Map<String, Any>
)
