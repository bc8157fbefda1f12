/*
 * Declares the length-capping contract that Bounder implements for nullable and non-null strings.
 */
package com.eltenix.analytics.internal.validator

interface IBounder {

    fun maxStringLength(method: String, argument: String, value: String?, max: Int): String?

    fun maxNotNullStringLength(method: String, argument: String, value: String, max: Int): String
}
