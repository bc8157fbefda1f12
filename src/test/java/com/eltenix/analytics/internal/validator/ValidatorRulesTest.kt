/*
 * Calls ValidatorRules directly, checking that an empty currency name and a NaN revenue give null
 * and that twenty custom parameters are still accepted. Robolectric's ShadowLog shows the warning
 * that the empty name writes.
 */
package com.eltenix.analytics.internal.validator

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The branches of the rules that the end-to-end tests don't reach. */
@RunWith(RobolectricTestRunner::class)
class ValidatorRulesTest {

    @Test
    fun emptyCurrencyNameAndNanRevenueAreRefusedAndTwentyParametersTaken() {
        assertNull(ValidatorRules.validateCurrencyAccrual("", 5, "shop"))
        // The refusal is also logged with this message.
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("currencyName is empty!") })
        assertNull(ValidatorRules.validateAdImpression("net", Double.NaN, null, null))
        // Parameters k1 to k20 still give a non-null result.
        assertNotNull(ValidatorRules.validateCustomEvent("ev", (1..20).associate { "k$it" to it as Any }))
    }
}
