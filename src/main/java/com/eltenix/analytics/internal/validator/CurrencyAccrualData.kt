package com.eltenix.analytics.internal.validator

/**
 * The checked currency name and source of an accrual.
 */
internal data class CurrencyAccrualData(
    val currencyName: String,
    val source: String
)
