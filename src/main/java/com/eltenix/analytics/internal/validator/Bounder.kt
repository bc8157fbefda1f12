/*
 * Caps string arguments at a maximum length and strips characters in the Unicode "other" category
 * (\p{C}), such as control characters. When a cap applies, it logs a warning naming the method,
 * the argument and its value before cutting. The singleton holds no state except the precompiled
 * regex, so calls need no order.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.logger.Logger

object Bounder : IBounder {

    /**
     * Compiled once and reused by every call, rather than rebuilt for each string.
     */
    private val nonPrintableRegex = Regex("\\p{C}")

    override fun maxStringLength(method: String, argument: String, value: String?, max: Int): String? {
        if (value == null) return null
        return if (value.length > max) {
            Logger.warning("In the $method method problem has occurred:\n" +
                    "\t$argument: $value is longer than it is permitted.\n" +
                    "\tThe string was truncated to length '$max'!", null)
            // Keeps the first max characters, so "abcdef" with max 4 becomes "abcd", while a
            // string exactly max long is returned unchanged.
            value.substring(0, max)
        } else {
            value
        }
    }

    override fun maxNotNullStringLength(method: String, argument: String, value: String, max: Int): String {
        return if (value.length > max) {
            Logger.warning("In the $method method problem has occurred:\n" +
                    "\t$argument: $value is longer than it is permitted.\n" +
                    "\tThe string was truncated to length '$max'!", null)
            value.substring(0, max)
        } else {
            value
        }
    }

    fun deleteNonPrintCharacters(value: String?): String? {
        if (value == null) return null
        // A null input stays null, and a string made only of such characters becomes empty.
        return nonPrintableRegex.replace(value, "")
    }
}
