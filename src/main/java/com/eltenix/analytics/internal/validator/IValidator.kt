/*
 * Declares argument checks that take the calling method's name and the argument's name and return
 * whether the value passed. It also exposes nullable lookups for excluded options and for the
 * number of currencies.
 */
package com.eltenix.analytics.internal.validator

internal interface IValidator {

    fun notNullOrEmpty(method: String, argument: String, value: String?): Boolean

    fun notNullOrEmpty(method: String, argument: String, map: Map<String, Any?>?): Boolean

    fun <T> validType(method: String, argument: String, value: T?): Boolean

    fun <T> notNull(method: String, argument: String, value: T?): Boolean

    fun inInterval(method: String, argument: String, value: Number, min: Number, max: Number): Boolean

    fun equalStringLength(method: String, argument: String, value: String?, size: Int): Boolean

    fun isExcluded(code: String, argument: Any?): Boolean

    fun validateDoubleNAN(method: String, argument: String, value: Double): Boolean

    /**
     * Keyed by code, and both the map and each of its lists may be null.
     */
    val excludedOptions: Map<String, List<Any?>?>?

    val numberOfCurrencies: Long?

    fun isAllExcluded(excludedAll: Boolean?): Boolean
}
