package people

import analytics.model.BackendDispatcher
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.people.DTDGender
import com.eltenix.analytics.external.people.DTDUserCard
import com.eltenix.analytics.internal.core.Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AnalyticsRoutes
import standin.BackendStandIn
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The user card's rules, through DTDUserCard on an SDK started against the backend stand-in (its
 * config keeps the default limit of 60 custom keys).
 */
@RunWith(RobolectricTestRunner::class)
class UserCardRulesTest {

    companion object {
        /**
         * Lazy, so the server starts at first use and stays up for every test of the class.
         */
        val standIn by lazy { BackendStandIn(0) }
    }

    @Before
    fun start() {
        BackendDispatcher.baseUrl = standIn.url()
        // Core may already be up from an earlier test in the same process, so initialize runs only
        // when it is not.
        if (!Core.isInitialized) {
            DTDAnalytics.initialize("userCardAppKey", RuntimeEnvironment.getApplication())
        }
        DTDUserCard.clearUser()
    }

    /** Waits for the queued calls before it on the incoming queue. */
    private fun value(key: String): Any? {
        val latch = CountDownLatch(1)
        var result: Any? = null
        DTDUserCard.getValue(key) { result = it; latch.countDown() }
        // Fails the test when no answer comes within 20 s, rather than returning null.
        assertTrue(latch.await(20, TimeUnit.SECONDS))
        return result
    }

    @Test
    fun reservedKeysAreWrittenOnlyByTheirOwnSetters() {
        DTDUserCard.setName("Ann")
        DTDUserCard.setGender(DTDGender.Female)
        // The generic setter on name, the write to Email and the increment of age are all ignored,
        // as the checks below show; level is a custom key and is stored.
        DTDUserCard["name"] = "Bob"
        DTDUserCard["Email"] = "bob@example.com"
        DTDUserCard.increment("age", 5L)
        DTDUserCard["level"] = 3L

        assertEquals("Ann", value("name"))
        assertEquals(2L, value("gender"))
        assertNull(value("Email"))
        assertNull(value("age"))
        assertEquals(3L, value("level"))
    }

    @Test
    fun aNewCustomKeyPastTheLimitSendsTheCardAndClearsOnlyTheCustomKeys() {
        DTDUserCard.setName("Ann")
        for (i in 1..60) DTDUserCard["key$i"] = i.toLong()
        // A key already on the full card is only changed.
        DTDUserCard.increment("key1", 100L)
        assertEquals(101L, value("key1"))
        assertEquals(60L, value("key60"))

        // key61 would be the 61st custom key, so all 60 are sent and cleared first; key61 is then
        // stored and the reserved name stays.
        DTDUserCard["key61"] = 61L

        assertNull(value("key1"))
        assertNull(value("key60"))
        assertEquals(61L, value("key61"))
        assertEquals("Ann", value("name"))
        // The cleared keys were sent first, as people data in a report.
        val deadline = System.currentTimeMillis() + 20_000
        while (!sentPeopleKey("key60") && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(sentPeopleKey("key60"))
    }

    private fun sentPeopleKey(key: String) = AnalyticsRoutes.of(standIn).reports().any { report ->
        report.events().any { event ->
            val parameters = event.get("parameters")
            // parameters is checked to be an object before asJsonObject is called; pl is the event
            // code carrying the people data here.
            event.get("code").asString == "pl" && parameters.isJsonObject && parameters.asJsonObject.has(key)
        }
    }

    @Test
    fun anUnsetReservedKeyReadsAsItsDefaultBeforeTheCardIsSent() {
        DTDUserCard.setName("Ann")
        DTDUserCard.unset("name")
        val latch = CountDownLatch(1)
        var name: String? = null
        DTDUserCard.getName { name = it; latch.countDown() }
        assertTrue(latch.await(20, TimeUnit.SECONDS))
        // After unset, name reads as the empty string rather than null.
        assertEquals("", name)
    }
}
