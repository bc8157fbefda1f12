package com.eltenix.core.logic

import android.Manifest
import android.app.Application
import android.os.Looper
import com.android.installreferrer.api.InstallReferrerClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.BackendStandIn
import standin.LegacyRoutes

/** Starts the backend stand-in and the older SDK against it: the host's part of each test. */
abstract class LegacyHarness {
    lateinit var standIn: BackendStandIn
    lateinit var routes: LegacyRoutes
    lateinit var app: Application
    lateinit var sdk: SDKClient

    @Before
    fun startStandIn() {
        SDKClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        standIn = BackendStandIn(0)
        routes = LegacyRoutes.of(standIn)
        app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
    }

    @After
    fun stopStandIn() {
        InstallReferrerClient.setStoreReferrer(null, 0, 0)
        standIn.stop()
    }

    /**
     * Registers the app with the given config at the stand-in, initializes the SDK and waits until
     * its queue has started (the first session is open).
     */
    fun start(secret: String = SECRET, vararg config: Pair<String, Any>) {
        routes.app(KEY, SECRET, mapOf(*config))
        sdk = SDKClient.getInstance()
        sdk.setTestProxyUrl(standIn.url())
        sdk.initialize(app, KEY, secret)
        await { sdk.usersStorages.dataStorage.lastActivityTime > 0 }
    }

    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(5)
        }
    }

    /** Sends what is pending and waits until the stand-in has taken a metric of the code. */
    fun send(code: String): List<JSONObject> {
        sdk.sendBufferedEvents()
        await { sent(code).isNotEmpty() }
        return sent(code)
    }

    /** The data of a level in the last accepted post that holds that level. */
    fun level(level: String): JSONObject =
        routes.accepted().map { JSONObject(it.text) }.last { it.has(level) }.getJSONObject(level)

    /** Every metric of a code that the stand-in accepted, each with the level it came under. */
    fun sent(code: String): List<JSONObject> = routes.accepted().flatMap { post ->
        val levels = JSONObject(post.text)
        levels.keys().asSequence().flatMap { level ->
            val list = levels.getJSONObject(level).optJSONObject("events")?.optJSONArray(code)
            (0 until (list?.length() ?: 0)).map { list!!.getJSONObject(it).put("level", level) }
        }.toList()
    }

    companion object {
        const val KEY = "app-key"
        const val SECRET = "secret-key"
    }
}
