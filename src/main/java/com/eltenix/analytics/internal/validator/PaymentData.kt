/*
 * Immutable payment record of order id, price, product id and currency code.
 */
package com.eltenix.analytics.internal.validator

internal data class PaymentData(
    val orderId: String,
    val price: Double,
    val productId: String,
    val currencyCode: String
)
