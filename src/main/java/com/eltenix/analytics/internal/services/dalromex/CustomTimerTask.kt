package com.eltenix.analytics.internal.services.dalromex

import com.eltenix.analytics.internal.queue.QueueManager
import java.util.Timer
import kotlin.concurrent.schedule

/**
 * Each launch gets its own daemon timer thread, cancelled when the wait ends or is stopped. The
 * block is queued on the incoming queue and skipped there if the wait was stopped or relaunched
 * meanwhile.
 */
class CustomTimerTask(override val holdUpTime: Double) : ICustomTimerTask {
    @Volatile
    private var timer: Timer? = null
    private var deadline = 0L

    override fun launchTask(block: () -> Unit) {
        stopTask()
        val launched = Timer(true)
        val delay = (holdUpTime * 1000).toLong()
        deadline = System.currentTimeMillis() + delay
        timer = launched
        launched.schedule(delay) {
            launched.cancel()
            QueueManager.runIncoming {
                if (timer === launched) {
                    timer = null
                    block()
                }
            }
        }
    }

    override fun stopTask() {
        timer?.cancel()
        timer = null
    }

    override fun isTimeoutValid(): Boolean = timer != null && System.currentTimeMillis() < deadline
}
