package com.eltenix.core.logic

import com.eltenix.core.data.metrics.aggregated.currencyaccrual.CurrencyAccrualMetric
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEventMerger
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEventRecord
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionState
import com.eltenix.core.data.metrics.aggregated.progression.params.LocationEventParams
import com.eltenix.core.network.CoreAsyncTask
import com.eltenix.core.network.Request
import com.eltenix.core.utils.IOUtils
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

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
        // The buffer fills at 3 events, each event keeps at most 2 parameters, and "cheat" under
        // ce is excluded.
        start(SECRET, "countForRequest" to 3, "eventParamsCount" to 2, "exclude" to mapOf("ce" to listOf("cheat")))
        val params = CustomEventParams().apply { putInteger("a", 1); putInteger("b", 2); putInteger("c", 3) }
        // The excluded "cheat" is dropped, so the other three fill the buffer and are sent without
        // any call to send.
        listOf("one", "cheat", "two", "three").forEach { sdk.customEvent(it, params) }
        await { sent("ce").isNotEmpty() }
        assertEquals(setOf("one", "two", "three"), sent("ce").map { it.getString("name") }.toSet())
        // The cap trims the caller's own params object from three entries to two.
        assertEquals(2, params.count())
    }

    @Test
    fun aNewSessionStartsOnlyAfterTheSessionTimeout() {
        // With a 60 second timeout, 59 seconds idle keeps the session. Going back a further 60
        // seconds reaches the timeout and opens a second one, so exactly two ss metrics are sent.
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
        // order-1 twice and order-2 once give two rp entries, in that order.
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

    @Test
    fun aRequestWithoutParametersIsSignedInItsQueryAndARedirectIsReadNotFollowed() {
        start()
        // A signed request with no parameters carries its signature in the query, as s= after
        // /core/.
        val signed = Request(standIn.url() + "/core").apply { setNeedSigned(true) }
        assertTrue(signed.fullUrl.startsWith(standIn.url() + "/core/?s="))
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A local server answers /from with 302 and Location /to, and any other path with 200.
        server.createContext("/") { exchange ->
            if (exchange.requestURI.path == "/from") exchange.responseHeaders.set("Location", "/to")
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/from") 302 else 200, -1)
            exchange.close()
        }
        server.start()
        try {
            val request = Request("http://127.0.0.1:${server.address.port}/from").apply { setNeedRedirect(true) }
            // doInBackground runs on the test thread and returns /to as redirectUrl.
            assertEquals("/to", CoreAsyncTask(null).doInBackground(request).redirectUrl)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun profileUnionKeepsItsOwnListIncrementSkipsExcludedKeysAndNullClearsAKey() {
        start(SECRET, "exclude" to mapOf("pl" to listOf("secret")))
        val player = sdk.activePlayer
        val mine = arrayListOf("a")
        // union starts tags from a list the caller owns; the later append changes the profile's
        // tags but leaves mine as [a].
        player.union("tags", mine)
        // fixed starts from a read-only listOf, and append still yields [x, y].
        player.union("fixed", listOf("x"))
        player.append("tags", "b")
        player.append("fixed", "y")
        // increment on the excluded key "secret" leaves it out of the sent data.
        player.increment("secret", 1)
        player.setUserData("custom", 1)
        // Setting custom to null sends the key as a JSON null.
        player.setUserData("custom", null)
        val data = send("pl").last().getJSONObject("data")
        assertEquals(listOf("a"), mine)
        assertEquals(listOf("[\"a\",\"b\"]", "[\"x\",\"y\"]", false, true), listOf(data.getJSONArray("tags").toString(),
            data.getJSONArray("fixed").toString(), data.has("secret"), data.isNull("custom")))
    }

    @Test
    fun mergesKeepAnOpenProgressionOnceAndAddUpAccrualCounts() {
        // Runs once with no incoming records and once with two Closing ones; both times the open
        // cave record is the only entry kept.
        listOf(emptyList(), listOf(ProgressionState.Closing, ProgressionState.Closing)).forEach { states ->
            val open = ProgressionEventRecord(LocationEventParams(), ProgressionState.Opened)
            val incoming = CopyOnWriteArrayList(states.map { ProgressionEventRecord(LocationEventParams(), it) })
            val merged = ProgressionEventMerger(ConcurrentHashMap(mapOf("cave" to CopyOnWriteArrayList(listOf(open)))),
                ConcurrentHashMap(mapOf("cave" to incoming))).merge()
            assertEquals(listOf(open), merged["cave"])
        }
        // total holds 2 gold once, twice holds 2+2 from two entries, and adding twice to total
        // gives count 3 and amount 6.0.
        val total = CurrencyAccrualMetric(2f, "gold")
        val twice = CurrencyAccrualMetric(2f, "gold").apply { addEntry(CurrencyAccrualMetric(2f, "gold")) }
        assertTrue(total.addEntry(twice))
        val entry = total.toJSON().getJSONArray("entries").getJSONObject(0).getJSONArray("entries").getJSONObject(0)
        assertEquals(listOf(3, 6.0), listOf(entry.getInt("count"), entry.getDouble("amount")))
    }

    @Test
    fun aNullUserIdIsTheAnonymousUserAndATruncatedStorageLoadsAsNew() {
        start()
        // setActiveUserId(null) yields the anonymous user id asserted here.
        assertEquals("", UsersStorages().apply { setActiveUserId(null) }.activeUserId)
        // A serialized DataStorage cut short by eight bytes is written as DataStorage1; loading it
        // yields a storage whose isPaying is false.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(DataStorage()) } }
            .toByteArray()
        File(app.filesDir, "DataStorage1").writeBytes(bytes.copyOf(bytes.size - 8))
        assertFalse(IOUtils.loadDataStorage(app).isPaying)
    }
}
