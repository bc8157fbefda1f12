package com.eltenix.analytics.e2e

import analytics.model.BackendDispatcher
import android.app.Application
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import standin.AnalyticsRoutes
import standin.BackendStandIn
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The host's part of an end-to-end test: starts the backend stand-in, points the SDK at it,
 * starts the SDK through DTDAnalytics and reads what the stand-in received. Core lives once per
 * JVM (one test class per JVM): start the SDK once per class.
 */
abstract class SdkHarness {
    lateinit var standIn: BackendStandIn
    lateinit var routes: AnalyticsRoutes
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIn() {
        standIn = BackendStandIn(0)
        routes = AnalyticsRoutes.of(standIn)
        BackendDispatcher.baseUrl = standIn.url()
    }

    @After
    fun stopStandIn() = standIn.stop()

    /** Initializes the SDK and waits for its initialization-complete callback. */
    fun start(config: DTDAnalyticsConfiguration = DTDAnalyticsConfiguration(), appKey: String = KEY) {
        val done = CountDownLatch(1)
        DTDAnalytics.setInitializationCompleteCallback { done.countDown() }
        DTDAnalytics.initialize(appKey, config, app)
        assertTrue("initialization did not complete", done.await(WAIT_S, TimeUnit.SECONDS))
    }

    /** Every event the stand-in received so far, in order. */
    fun received(): List<JsonObject> = routes.reports().flatMap { it.events() }

    /** Waits until the stand-in received events of the code that match; returns them. */
    fun await(code: String, match: (JsonObject) -> Boolean = { true }): List<JsonObject> {
        var found = listOf<JsonObject>()
        until("event '$code' at the stand-in") {
            found = received().filter { it.get("code").asString == code && match(it) }
            found.isNotEmpty()
        }
        return found
    }

    /** Waits until the condition holds. */
    fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + WAIT_S * 1000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; received ${received()}")
            Thread.sleep(50)
        }
    }

    /** The value that a DTDAnalytics getter hands to its block. */
    fun <T> value(getter: ((T) -> Unit) -> Unit): T {
        val result = ArrayBlockingQueue<List<T>>(1)
        getter { result.put(listOf(it)) }
        return (result.poll(WAIT_S, TimeUnit.SECONDS) ?: throw AssertionError("no answer"))[0]
    }

    /** Whether the SDK logged a line that contains the text. */
    fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    companion object {
        const val KEY = "e2eAppKey"
        const val WAIT_S = 20L
    }
}
