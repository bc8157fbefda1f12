/*
 * Checks, on one start from SdkHarness, that an identifiers listener set before the start gets the
 * id that the backend assigns. It also checks that a completion callback or listener set after the
 * start is served from the stored state.
 */
package com.eltenix.analytics.e2e

import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDIdentifiersListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The initialization callback and the identifiers listener. */
@RunWith(RobolectricTestRunner::class)
class CallbacksTest : SdkHarness() {

    /**
     * Each id goes into a queue, so the test can wait with poll. poll returns null after WAIT_S,
     * which fails the assertEquals.
     */
    private fun listener(ids: LinkedBlockingQueue<Long>) = object : DTDIdentifiersListener {
        override fun onReceived(elteNixId: Long) {
            ids.put(elteNixId)
        }
    }

    @Test
    fun callbackFiresOnceStartedAndListenerGetsTheBackendIds() {
        val early = LinkedBlockingQueue<Long>()
        DTDAnalytics.setIdentifiersListener(listener(early))
        start()
        // The stand-in numbers devices from 1.
        assertEquals(1L, early.poll(WAIT_S, TimeUnit.SECONDS))

        // Set once started, the callback fires at once and the listener hears the stored ids.
        val calls = AtomicInteger()
        // Set after the start, the callback runs before this call returns, so the count is already
        // 1.
        DTDAnalytics.setInitializationCompleteCallback { calls.incrementAndGet() }
        assertEquals(1, calls.get())
        val late = LinkedBlockingQueue<Long>()
        DTDAnalytics.setIdentifiersListener(listener(late))
        assertEquals(1L, late.poll(WAIT_S, TimeUnit.SECONDS))
        // Setting the listener again must not run the completion callback a second time.
        assertEquals(1, calls.get())
    }
}
