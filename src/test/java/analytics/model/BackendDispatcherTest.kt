/*
 * Drives Backend over the real BackendDispatcher, Network, RequestEncoder and
 * ExperimentParameterParser. The calls go to a BackendStandIn whose URL is set as
 * BackendDispatcher.baseUrl before each test, and which is stopped after it. One test checks how a
 * config answer is parsed, filled with defaults and stored. The other checks how a report and its
 * ids are sent, and what both calls return when nothing answers.
 */
package analytics.model

import analytics.payload.ReportPackage
import analytics.payload.PackagesRecord
import com.eltenix.analytics.internal.backend.Backend
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ConfigNoConnection
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.Versions
import com.eltenix.analytics.internal.network.Network
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parser.ExperimentParameterParser
import request.RequestEncoder
import standin.AnalyticsRoutes
import standin.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class BackendDispatcherTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own server.
     */
    private val standIn = BackendStandIn(0)
    private val backend = Backend(BackendDispatcher(Network(), RequestEncoder(), ExperimentParameterParser()))
    /**
     * Device "device-1", user "user 1" (with a space) and id 7 are the values that
     * reportGoesOutWithBase64IdsAndFailsWithoutBackend expects back.
     */
    private val ids = Identifiers("device-1", null, "user 1", null, 7L, null, null)
    private val versions = Versions("1.0", 1, "2.0", null, 0, 0, 0)

    @Before
    fun pointAtStandIn() {
        BackendDispatcher.baseUrl = standIn.url()
    }

    @After
    fun stop() {
        standIn.stop()
    }

    @Test
    fun configAnswerBecomesTheConfigAndKeepsExclusionsWhenStored() {
        // Only these two keys are in the answer, so every other setting must come from the
        // defaults.
        AnalyticsRoutes.of(standIn).config("timeForRequest", 30000)
            .config("exclude", """{"version":3,"events":{"ce":["a","b"]}}""")

        // A connected answer parses to a ConfigEntry. When the backend cannot be reached, the
        // answer is ConfigNoConnection instead.
        val config = backend.requestConfig("appKey", ids, versions) as ConfigEntry

        assertEquals(30000L, config.timeForRequest)
        assertEquals(ConfigEntry.setDefaultConfiguration().countForRequest, config.countForRequest)
        // The stored copy is read back through the same parser at the next start.
        assertEquals(listOf("a", "b"), ConfigEntry.fromJson(config.getJson()).exclude!!.eventsList!!["ce"])
        // Exactly one config request must have arrived. It is a POST with the app key in the query
        // and the third Versions value, "2.0", as appVersion in its body.
        val request = standIn.received("/config").single()
        assertEquals("POST app=appKey", "${request.method} ${request.query}")
        assertEquals("2.0", JSONObject(request.text).getString("appVersion"))
    }

    @Test
    fun reportGoesOutWithBase64IdsAndFailsWithoutBackend() {
        val report = PackagesRecord(packages = listOf(
            ReportPackage("en", "2.0", null, "1.0", 1, null, null, "", listOf("""{"code":"ce","name":"x"}"""))
        ))

        assertEquals(Outcome.Success, backend.sendAnalytic("appKey", ids, report))
        val kept = AnalyticsRoutes.of(standIn).reports().single()
        // The ids come back as plain text: 7L arrives as "7", and the space in "user 1" survives.
        assertEquals(mapOf("DeviceId" to "device-1", "UserId" to "user 1", "EltenixId" to "7"), kept.ids)
        assertEquals("x", kept.events().single().get("name").asString)

        // Nothing listens on port 1 of the loopback address, so both calls fail to connect and
        // return their failure values instead of throwing.
        BackendDispatcher.baseUrl = "http://127.0.0.1:1"
        assertEquals(Outcome.Failure, backend.sendAnalytic("appKey", ids, report))
        assertEquals(ConfigNoConnection, backend.requestConfig("appKey", ids, versions))
    }
}
