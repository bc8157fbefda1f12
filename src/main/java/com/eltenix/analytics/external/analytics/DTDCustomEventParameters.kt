package com.eltenix.analytics.external.analytics

/**
 * Typed parameters of a custom event; a key added twice keeps the last value.
 */
class DTDCustomEventParameters {
    private val values = linkedMapOf<String, Any>()

    val params: Map<String, Any>
        get() = values

    fun add(key: String, value: Int) = apply { values[key] = value }

    fun add(key: String, value: Long) = apply { values[key] = value }

    fun add(key: String, value: Double) = apply { values[key] = value }

    fun add(key: String, value: String) = apply { values[key] = value }

    fun add(key: String, value: Boolean) = apply { values[key] = value }
}
