/*
 * Shared argument checks for the analytics code. Each check returns true when the value is
 * acceptable; otherwise it logs an error through Logger, prefixed by methodOccurred, and returns
 * false instead of throwing. As a singleton, Validator holds excludedOptions as process-wide
 * state, and isExcluded can match nothing until that map has been set.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.external.people.DTDGender
import com.eltenix.analytics.internal.logger.Logger

object Validator : IValidator {

    override var numberOfCurrencies: Long? = null
    /**
     * Maps an event code to excluded argument values. It is read only by isExcluded: an empty list
     * excludes the whole event, and a null map or a missing code excludes nothing.
     */
    override var excludedOptions: Map<String, List<@JvmSuppressWildcards Any?>?>? = null

    override fun <T> notNull(method: String, argument: String, value: T?): Boolean {
        if (value == null) {
            Logger.error("${methodOccurred(method)}\n\t$argument is nil!")
            return false
        }
        return true
    }

    /**
     * Null and empty values get different messages; a whitespace-only string passes because only
     * isEmpty is checked.
     */
    override fun notNullOrEmpty(method: String, argument: String, value: String?): Boolean {
        if (value == null) {
            Logger.error("${methodOccurred(method)}\n\t$argument is nil!")
            return false
        }
        if (value.isEmpty()) {
            Logger.error("${methodOccurred(method)}\n\t$argument is empty!")
            return false
        }
        return true
    }

    override fun notNullOrEmpty(method: String, argument: String, map: Map<String, Any?>?): Boolean {
        if (map == null) {
            Logger.error("${methodOccurred(method)}\n\t$argument is nil!")
            return false
        }
        if (map.isEmpty()) {
            Logger.error("${methodOccurred(method)}\n\t$argument is empty!")
            return false
        }
        return true
    }

    override fun <T> validType(method: String, argument: String, value: T?): Boolean {
        if (value == null) {
            Logger.error("${methodOccurred(method)}\n\t$argument is nil!")
            return false
        }
        // Only these boxed types and DTDGender pass, so a Float, Short or collection logs the
        // error below and returns false.
        if (value is Int || value is Double || value is String || value is Boolean || value is Long || value is DTDGender) {
            return true
        }
        Logger.error("${methodOccurred(method)}\n\t$argument Parameter must be of valid type (Bool, Int, Long, Double, String)", null)
        return false
    }

    /**
     * Bounds are inclusive: value 5 with min 0 and max 5 passes, and 6 fails through
     * logGreaterThanMax. min and max are cast to the runtime type of value, so they must be boxed
     * the same way as value.
     */
    override fun inInterval(method: String,
                            argument: String,
                            value: @JvmSuppressWildcards Number,
                            min: @JvmSuppressWildcards Number,
                            max: @JvmSuppressWildcards Number
    ): Boolean {
        // Any exception from the casts below, such as a Double value with Int bounds, is caught,
        // and the result is true.
        return try {
            // Number types other than Double, Long and Int skip every check and reach the final
            // true.
            when (value) {
                is Double -> {
                    // NaN and infinities are rejected before comparing, since NaN compares false
                    // against any bound.
                    if (value.isInfinite() || value.isNaN()) {
                        Logger.error("${methodOccurred(method)}\n\t$argument is [$value] not supported!", null)
                        return false
                    }

                    if (value < min as Double) {
                        logLessThanMin(argument, method, value, min)
                        return false
                    }

                    if (value > max as Double) {
                        logGreaterThanMax(argument, method, value, max)
                        return false
                    }

                    return true
                }
                is Long -> {
                    // On success the Long and Int branches do not return; they fall through to the
                    // true after the when.
                    if (value < min as Long) {
                        logLessThanMin(argument, method, value, min)
                        return false
                    }

                    if (value > max as Long) {
                        logGreaterThanMax(argument, method, value, max)
                        return false
                    }
                }
                is Int -> {
                    if (value < min as Int) {
                        logLessThanMin(argument, method, value, min)
                        return false
                    }

                    if (value > max as Int) {
                        logGreaterThanMax(argument, method, value, max)
                        return false
                    }
                }
            }
            true
        } catch (e: Exception) {
            true
        }

    }

    override fun isAllExcluded(excludedAll: Boolean?): Boolean {
        if (excludedAll != null && excludedAll) {
            Logger.info("All events are excluded by project configuration")
            return true
        }
        return false
    }

    /**
     * Example: if a code maps to listOf("x"), argument "x" is excluded and "y" is not.
     */
    override fun isExcluded(code: String, argument: Any?): Boolean {
        val excludedArguments = excludedOptions?.get(code)
        if (excludedArguments != null) {
            if (excludedArguments.isEmpty()) {
                Logger.info("Event [$code] is excluded by project configuration")
                return true
            } else {
                // contains uses equals, so an Int 1 in the list does not match a Long 1 argument.
                if (excludedArguments.contains(argument)) {
                    Logger.info("Event [$code] with $argument argument is excluded by project configuration", null)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Only NaN is rejected here; infinities pass, unlike in inInterval.
     */
    override fun validateDoubleNAN(method: String, argument: String, value: Double): Boolean {
        if (value.isNaN()) {
            Logger.error("${methodOccurred(method)}\n\t$argument \n\tParameter cannot be NAN.")
            return false
        }
        return true
    }

    override fun equalStringLength(method: String, argument: String, value: String?, size: Int): Boolean {
        // A null value passes; only a non-null string of another length fails.
        if (value != null && value.length != size) {
            Logger.error("${methodOccurred(method)}\n\t$argument\n\tParameter [$value] length must be equal to [$size].")
            return false
        }

        return true
    }

    internal fun methodOccurred(methodName: String): String {
        return "In the $methodName method an error has occurred: "
    }

    fun logLessThanMin(argument: String, method: String, value: Number, min: Number) {
        Logger.error("${methodOccurred(method)}\n\t$argument [$value] is less than the min [$min] permitted value!", null)
    }

    fun logGreaterThanMax(argument: String, method: String, value: Number, max: Number) {
        Logger.error("${methodOccurred(method)}\n\t$argument [$value] is greater than the max [$max] permitted value!", null)
    }

}
