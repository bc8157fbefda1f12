/*
 * Exposes a list of valid currency codes, which starts out empty.
 */
package com.eltenix.analytics.internal.validator

class CurrencyValidator {

    val validCurrencies: List<String> = ArrayList()
}
