/*
 * Sets a 400 ms alive timeout and a 1000 ms session timeout in the config, then moves a
 * Robolectric activity to the background and back. Going to the background must end the first
 * session with a "ue" event and stop SessionService. Coming back after more than the session
 * timeout must start a new session with a larger id.
 */
package com.eltenix.analytics.e2e

import android.app.Activity
import com.eltenix.analytics.internal.lifecycle.service.SessionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Sessions follow the app's foreground and background, with alive events and the session
 * service while in front.
 */
@RunWith(RobolectricTestRunner::class)
class SessionsTest : SdkHarness() {

    @Test
    fun backgroundEndsTheSessionAndALaterForegroundStartsANewOne() {
        routes.config("aliveTimeout", 400).config("sessionTimeout", 1000)
        start()
        val first = await("ss").single().get("sessionId").asLong
        // The first service Robolectric recorded as started must be SessionService.
        assertEquals(SessionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Only alive events under the first session id count toward the three.
        until("three alive events") { await("al") { it.get("sessionId").asLong == first }.size >= 3 }

        activity.pause().stop()
        // single() fails if the background move ended the session twice.
        val end = await("ue").single()
        assertEquals(first, end.get("sessionId").asLong)
        assertTrue(end.get("length").asLong >= 1)
        // Polled, since the stop may be recorded after the "ue" event arrives.
        until("the session service stopped") { shadowOf(app).nextStoppedService != null }

        // 1500 ms is more than the 1000 ms sessionTimeout, so the return must open a new session,
        // not resume the old one.
        Thread.sleep(1500) // longer than the session timeout
        activity.start().resume()
        val second = await("ss") { it.get("sessionId").asLong != first }.single().get("sessionId").asLong
        // The new session id must be larger than the first.
        assertTrue(second > first)
    }
}
