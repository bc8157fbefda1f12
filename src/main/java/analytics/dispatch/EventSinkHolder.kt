package analytics.dispatch

import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules
import event.Resources

/**
 * Holds the sink once the SDK is started; the actions read it when they run on the incoming
 * queue, and report the call as not started while it is null.
 */
internal class EventSinkHolder {
    @Volatile
    var eventSink: EventSink? = null

    fun reportNotStarted(method: String) {
        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!", null)
    }

    /**
     * Foreground starts and background stops the activity, in queue order with other calls.
     */
    val lifeCycleListener = object : ILifecycle {
        override fun onEnterForeground() {
            QueueManager.runIncoming { eventSink?.startActivity() }
        }

        override fun onEnterBackground() {
            QueueManager.runIncoming { eventSink?.stopActivity() }
        }
    }

    /**
     * Posted to the incoming queue, so it runs in order with the queued actions.
     */
    fun virtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        purchaseAmount: Int,
        resources: Map<String, Int>
    ) {
        QueueManager.runIncoming {
            val sink = eventSink
            if (sink == null) { reportNotStarted("virtualCurrencyPayment"); return@runIncoming }
            val prices = ValidatorRules.validateVirtualCurrencyPayment(
                purchaseId, purchaseType, purchaseAmount, resources,
            ) ?: return@runIncoming
            if (Validator.isExcluded("vp", null)) return@runIncoming
            sink.sendVirtualCurrencyPayment(purchaseId, purchaseType, purchaseAmount.toLong(), Resources(prices))
        }
    }

    fun sendBufferedEvents() {
        QueueManager.runIncoming {
            eventSink?.sendBufferedEvents() ?: reportNotStarted("sendBufferedEvents")
        }
    }

    /**
     * Push events are stored outside the sink; a started sink sends them on.
     */
    fun onEventAdded() {
        eventSink?.sendBufferedEvents()
    }
}
