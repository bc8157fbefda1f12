/*
 * Exercises the current level, currency accruals, balances, virtual purchases and level-up on one
 * start. currencyAggregationTimeout and timeForRequest are set to 1000 so that aggregated events
 * go out soon. Each invalid call is refused with a log line that logged finds, and the events
 * awaited by code carry only the valid values. The level-up at the end sums what the earlier calls
 * spent, earned and bought.
 */
package com.eltenix.analytics.e2e

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Level, currency and virtual purchase, with their refused input. */
@RunWith(RobolectricTestRunner::class)
class EconomyTest : SdkHarness() {

    private fun json(text: String): JsonElement = JsonParser.parseString(text)

    @Test
    fun accrualsPurchasesAndBalancesGoOutAndLevelUpCountsThem() {
        // Set on the routes before start, so the SDK's config request gets these values.
        routes.config("currencyAggregationTimeout", 1000).config("timeForRequest", 1000)
        start(DTDAnalyticsConfiguration().apply { currentLevel = 1 })
        // -1 is refused, so the level set next, 2, is the one kept.
        DTDAnalytics.setCurrentLevel(-1)
        DTDAnalytics.setCurrentLevel(2)
        assertEquals(2, value(DTDAnalytics::getCurrentLevel))
        assertTrue(logged("level [-1] is less than the min"))

        // Accruals are summed per source and currency and sent on the timer.
        DTDAnalytics.currencyAccrual("gold", 10, "quest", DTDAccrualType.Earned)
        DTDAnalytics.currencyAccrual("gold", 5, "quest", DTDAccrualType.Earned)
        DTDAnalytics.currencyAccrual("gem", 2, "shop", DTDAccrualType.Bought)
        DTDAnalytics.currencyAccrual("gold", -5, "quest", DTDAccrualType.Earned)
        val accrual = await("ca").single()
        assertEquals(json("""{"quest":{"gold":15}}"""), accrual.get("earned"))
        assertEquals(json("""{"shop":{"gem":2}}"""), accrual.get("bought"))
        assertTrue(logged("amount [-5] is less than the min"))
        // The whole call is refused for the one negative value, so only the second balance goes
        // out.
        DTDAnalytics.currentBalance(mapOf("gold" to -1L))
        DTDAnalytics.currentBalance(mapOf("gold" to 100L, "gem" to 2L))
        assertEquals(json("""{"gold":100,"gem":2}"""), await("cb").single().get("balance"))
        assertTrue(logged("balance [gold] [-1] is less than the min"))

        // Both forms; the prices are counted as spent.
        DTDAnalytics.virtualCurrencyPayment("sword-1", "weapon", 1, 30, "gold")
        DTDAnalytics.virtualCurrencyPayment("pack-2", "bundle", 2, mapOf("gold" to 20, "gem" to 1))
        // An amount of 0 is refused, so only sword-1 and pack-2 arrive.
        DTDAnalytics.virtualCurrencyPayment("bad-3", "weapon", 0, 5, "gold")
        // Waits for pack-2. sword-1 was sent before it, so both are in the received list.
        await("vp") { it.get("purchaseId").asString == "pack-2" }
        val purchases = received().filter { it.get("code").asString == "vp" }
        assertEquals(listOf("sword-1", "pack-2"), purchases.map { it.get("purchaseId").asString })
        assertEquals(json("""{"gold":30}"""), purchases[0].get("purchasePrice"))
        assertEquals(json("""{"gold":20,"gem":1}"""), purchases[1].get("purchasePrice"))
        assertEquals(listOf("weapon", "bundle"), purchases.map { it.get("purchaseType").asString })
        assertEquals(listOf(1, 2), purchases.map { it.get("purchaseAmount").asInt })
        assertTrue(logged("purchaseAmount [0] is less than the min"))

        // Level-up carries the balance and what was spent, earned and bought on the level.
        DTDAnalytics.levelUp(3, mapOf("gold" to 65L))
        val levelUp = await("lu").single()
        assertEquals(3, levelUp.get("level").asInt)
        assertEquals(json("""{"gold":65}"""), levelUp.get("balance"))
        assertEquals(json("""{"gold":50,"gem":1}"""), levelUp.get("spent"))
        assertEquals(json("""{"gold":15}"""), levelUp.get("earned"))
        assertEquals(json("""{"gem":2}"""), levelUp.get("bought"))
        // The level-up also makes 3 the current level.
        assertEquals(3, value(DTDAnalytics::getCurrentLevel))
    }
}
