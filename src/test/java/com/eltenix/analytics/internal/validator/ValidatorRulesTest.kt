package com.eltenix.analytics.internal.validator

import event.Resources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ValidatorRulesTest {

    private fun assertLogged(text: String) =
        assertTrue("no log line with [$text]", ShadowLog.getLogs().any { it.msg.contains(text) })

    @Test
    fun emptyNamesAreRefusedWithTheirLogLine() {
        assertNull(ValidatorRules.validateCustomEvent("", mapOf()))
        assertLogged("eventName is empty!")
        assertNull(ValidatorRules.validateCurrencyAccrual("", 5, "shop"))
        assertLogged("currencyName is empty!")
        assertNull(ValidatorRules.validateInitializeKey(""))
        assertLogged("appKey is empty!")
    }

    @Test
    fun negativeAmountsAreRefused() {
        assertNull(ValidatorRules.validateCurrencyAccrual("gold", -10, "shop"))
        assertLogged("amount [-10] is less than the min")
        assertNull(ValidatorRules.validateCurrencyPayment("RealCurrencyPayment", "o1", -1.0, "p", "USD"))
        assertNull(ValidatorRules.validateCurrentBalance(Resources(mapOf("gold" to -1L))))
        assertNull(ValidatorRules.validateAdImpression("net", Double.NaN, null, null))
        assertEquals(
            PaymentData("o1", 1.5, "p", "USD"),
            ValidatorRules.validateCurrencyPayment("RealCurrencyPayment", "o1", 1.5, "p", "USD")
        )
    }

    @Test
    fun customEventTakesAtMostTwentyParameters() {
        val twenty = (1..20).associate { "k$it" to it as Any }
        assertNotNull(ValidatorRules.validateCustomEvent("ev", twenty))
        assertNull(ValidatorRules.validateCustomEvent("ev", twenty + ("k21" to 21)))
        assertLogged("has 21 parameters, more than the 20 permitted")
    }
}
