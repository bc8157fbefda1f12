package com.eltenix.analytics.external.analytics

/**
 * How a currency amount was accrued; the values match app.economy.ResourceType.
 */
enum class DTDAccrualType(val value: Long) {
    Earned(0),
    Bought(1)
}

/**
 * Turns a stored type number back into its accrual type; an unknown number gives Earned.
 */
fun getAccrualType(value: Long): DTDAccrualType =
    DTDAccrualType.values().firstOrNull { it.value == value } ?: DTDAccrualType.Earned
