package example

import analytics.model.BackendDispatcher
import android.Manifest
import android.app.Activity
import android.os.Looper
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams
import com.eltenix.core.logic.SDKClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AnalyticsRoutes
import standin.BackendStandIn
import standin.LegacyRoutes
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The example: a short game session on Robolectric. It starts the backend stand-in, initializes the
 * SDK and the older SDK against it, plays a little, and prints what the stand-in received.
 *
 * mvn -B test -Dtest=ExampleGameSession -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ExampleGameSession {

    /** Lets the main looper run (the older SDK posts to it) until the condition holds or 20 s pass. */
    private fun waitFor(condition: () -> Boolean) {
        // The deadline is 20 s from now; when it passes, the loop just ends and the caller goes on
        // without failing.
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper so far, which would otherwise wait under
            // Robolectric.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun play() {
        // Port 0 lets the system pick a free port; the constructor installs both SDKs' routes and
        // starts serving.
        val standIn = BackendStandIn(0)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        println("Backend stand-in at ${standIn.url()}")

        // The SDK: its backend host is a setting.
        BackendDispatcher.baseUrl = standIn.url()
        val started = AtomicBoolean()
        // Registered before initialize so that the completion cannot be missed.
        DTDAnalytics.setInitializationCompleteCallback { started.set(true) }
        DTDAnalytics.initialize("example-app-key", DTDAnalyticsConfiguration().apply { userId = "hero" }, app)
        waitFor { started.get() }
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        DTDAnalytics.tutorial(1)
        DTDAnalytics.customEvent("boss_fight", DTDCustomEventParameters().add("boss", "dragon").add("hp", 300))
        DTDAnalytics.currencyAccrual("gold", 50, "quest", DTDAccrualType.Earned)
        DTDAnalytics.levelUp(2, mapOf("gold" to 50L))
        DTDAnalytics.realCurrencyPayment("order-1", 0.99, "gems_small", "USD")
        DTDAnalytics.getDeviceId { println("SDK device id: $it") }
        DTDAnalytics.sendBufferedEvents()

        // The older SDK: the stand-in knows its app key and secret key.
        LegacyRoutes.of(standIn).app("example-legacy-key", "example-legacy-secret", emptyMap())
        val legacy = SDKClient.getInstance()
        legacy.setTestProxyUrl(standIn.url())
        legacy.initialize(app, "example-legacy-key", "example-legacy-secret")
        legacy.customEvent("old_boss_fight", CustomEventParams().apply { putString("boss", "troll") })
        legacy.levelUp(2, hashMapOf("gold" to 10))
        legacy.sendBufferedEvents()

        val reports = AnalyticsRoutes.of(standIn)
        waitFor { reports.reports().flatMap { it.events() }.any { it.get("code").asString == "rp" } }
        waitFor { LegacyRoutes.of(standIn).accepted().any { it.text.contains("old_boss_fight") } }
        activity.pause().stop()
        Thread.sleep(1000)

        println("---- The SDK's reports at the stand-in")
        reports.reports().forEach { report ->
            println("app ${report.app}, ids ${report.ids}")
            report.events().forEach { println("    $it") }
        }
        println("---- The older SDK's metric posts at the stand-in")
        LegacyRoutes.of(standIn).accepted().forEach { println("    ${it.path} ${it.text}") }
        println("---- Every request")
        // Every path starts with /, so this lists all requests in arrival order.
        standIn.received("/").forEach { println("    ${it.method} ${it.path}") }
        standIn.stop()
    }
}
