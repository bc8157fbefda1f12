package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.queue.QueueManager

// Schedules the analytics config request on the incoming queue.
internal class ReceiveConfigQueueAction(
    private val configService: ConfigService
) : () -> Unit {

    override fun invoke() {
        // This only enqueues the request, which runs when the incoming queue reaches it.
        QueueManager.runIncoming {
            configService.receiveAnalyticsConfig()
        }
    }
}
