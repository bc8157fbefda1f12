package com.eltenix.analytics.e2e

import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.anticheat.DTDAntiCheat
import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.core.Core
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The payment check through DTDAntiCheat and push events through Core.messagingProxy. */
@RunWith(RobolectricTestRunner::class)
class PushAndPaymentCheckTest : SdkHarness() {

    @Test
    fun receiptCheckAndPushEventsReachTheStandIn() {
        start()
        val response = value<DTDVerifyResponse> { DTDAntiCheat.verifyPayment("receipt-1", "sig-1", "key-1", it) }
        assertEquals(DTDReceiptStatus.ReceiptNotValid, response.receiptStatus)
        val check = JsonParser.parseString(standIn.received("/receipt").single().text).asJsonObject
        // The posted body carries the three arguments under the keys receipt, sig and key, in the
        // same order.
        assertEquals(listOf("receipt-1", "sig-1", "key-1"), listOf("receipt", "sig", "key").map { check.get(it).asString })

        // The true passed here is checked below as isAllowed on the "pt" event.
        Core.messagingProxy.pushToken("token-1", true)
        Core.messagingProxy.pushReceive(42, 0)
        Core.messagingProxy.pushOpened(42, 1, "play")
        DTDAnalytics.sendBufferedEvents()
        await("pt") { it.get("token").asString == "token-1" && it.get("isAllowed").asBoolean }
        await("pr") { it.get("pushId").asLong == 42L }
        await("po") { it.get("pushId").asLong == 42L && it.get("button").asString == "play" }
    }
}
