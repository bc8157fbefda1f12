package com.eltenix.core.logic

import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the older SDK's jobs: signing, limits, sessions, payments, failed sends. */
@RunWith(RobolectricTestRunner::class)
class LegacyRulesTest : LegacyHarness() {

    @Test
    fun aRequestSignedWithAnotherSecretKeyIsRefusedAndTheMetricsStay() {
        start("not-the-secret")
        assertTrue(routes.accepted().isEmpty())
        assertTrue(sdk.usersStorages.pendingMetricsCount > 0)
    }

    @Test
    fun theServerLimitsSendAFullBufferCapParametersAndDropExcludedEvents() {
        start(SECRET, "countForRequest" to 3, "eventParamsCount" to 2, "exclude" to mapOf("ce" to listOf("cheat")))
        val params = CustomEventParams().apply { putInteger("a", 1); putInteger("b", 2); putInteger("c", 3) }
        listOf("one", "cheat", "two", "three").forEach { sdk.customEvent(it, params) }
        await { sent("ce").isNotEmpty() }
        assertEquals(setOf("one", "two", "three"), sent("ce").map { it.getString("name") }.toSet())
        assertEquals(2, params.count())
    }

    @Test
    fun aNewSessionStartsOnlyAfterTheSessionTimeout() {
        start(SECRET, "sessionTimeout" to 60)
        sdk.startSession()
        sdk.usersStorages.dataStorage.lastActivityTime -= 59
        sdk.startSession()
        sdk.usersStorages.dataStorage.lastActivityTime -= 60
        sdk.startSession()
        sdk.sendBufferedEvents()
        await { sent("ss").size == 2 }
    }

    @Test
    fun aPaymentIsSentOncePerTransaction() {
        start()
        listOf("order-1", "order-1", "order-2").forEach { sdk.realPayment(it, 1.5f, "USD", "pack") }
        await { sent("rp").any { "order-2" in it.toString() } }
        assertEquals(listOf("order-1", "order-2"), sent("rp").map { it.getJSONArray("entries").getJSONObject(0)["orderId"] })
    }

    @Test
    fun aMetricOfAFailedPostIsKeptAndSentLater() {
        start()
        await { sent("ai").isNotEmpty() }
        routes.setDown(true)
        sdk.customEvent("kept", null)
        sdk.sendBufferedEvents()
        await { sdk.usersStorages.dataStorage.pendingMetricsStorageCount > 0 }
        routes.setDown(false)
        assertEquals("kept", send("ce").single().getString("name"))
    }
}
