package analytics.dispatch

import com.eltenix.analytics.internal.queue.QueueManager

/** Sends the aggregated currency accruals from the incoming queue at each tick. */
internal class CurrencyAccrualTimerTickAction(private val components: ElteNixEventController) : () -> Unit {
    override fun invoke() = QueueManager.runIncoming { components.sendPendingCurrencyAccruals() }
}
