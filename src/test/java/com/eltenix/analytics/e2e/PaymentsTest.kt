package com.eltenix.analytics.e2e

import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Real payment and subscriptions, with their refused input. */
@RunWith(RobolectricTestRunner::class)
class PaymentsTest : SdkHarness() {

    @Test
    fun paymentsGoOutOncePerOrderAndTheHistoryOnce() {
        start(DTDAnalyticsConfiguration().apply { logLevel = DTDLogLevel.Debug })
        DTDAnalytics.realCurrencyPayment("order-1", 4.99, "gems-100", "USD")
        // Same order id as the line above, so it is refused, and single() on "rp" below holds only
        // if it never goes out.
        DTDAnalytics.realCurrencyPayment("order-1", 4.99, "gems-100", "USD")
        // A price of -1.0 is below the minimum and is refused.
        DTDAnalytics.realCurrencyPayment("order-2", -1.0, "gems-100", "USD")
        DTDAnalytics.subscriptionPayment("sub-1", 9.99, "vip", "EUR")
        // EURO has four letters, while the currency code must be exactly three long.
        DTDAnalytics.subscriptionPayment("sub-2", 9.99, "vip", "EURO")
        // await returns once at least one "rp" has arrived; single() then fails if there are two.
        val payment = await("rp").single()
        assertEquals(listOf("order-1", "4.99", "gems-100", "USD"),
            listOf("orderId", "price", "productId", "currencyCode").map { payment.get(it).asString })
        val subscription = await("sbs").single()
        assertEquals(listOf("sub-1", "9.99", "vip", "EUR"),
            listOf("orderId", "price", "productId", "currencyCode").map { subscription.get(it).asString })
        assertTrue(logged("orderId [order-1] is already used"))
        assertTrue(logged("price [-1.0] is less than the min"))
        assertTrue(logged("length must be equal to [3]"))

        // No history has been given yet, so a restore is still reported as required.
        assertTrue(value(DTDAnalytics::isRestoreTransactionHistoryRequired))
        // A purchase with no fields is logged as empty and adds nothing to the transactions.
        DTDAnalytics.subscriptionHistory(listOf("{}"))
        DTDAnalytics.subscriptionHistory(listOf(
            """{"productId":"vip","orderId":"sub-0"}""", """{"productId":"vip","orderId":"sub-1"}"""))
        // Both vip orders come back as one entry, keyed productID, with the order ids in the order
        // they were given.
        assertEquals(JsonParser.parseString("""[{"productID":"vip","transactionIds":["sub-0","sub-1"]}]"""),
            await("sbsr").single().get("transactions"))
        assertFalse(value(DTDAnalytics::isRestoreTransactionHistoryRequired))
        assertTrue(logged("has an empty purchase"))
        // Counted over every event received so far, not only the first match that await found.
        assertEquals(1, received().count { it.get("code").asString == "rp" })
    }
}
