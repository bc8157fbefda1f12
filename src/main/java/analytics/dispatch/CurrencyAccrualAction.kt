/*
 * Sends one currency accrual when invoked: a missing sink is reported as not started, then the
 * inputs are validated and the exclusion check runs before the validated name and source reach the
 * sink.
 */
package analytics.dispatch

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class CurrencyAccrualAction(
    private val tracker: EventSinkHolder,
    private val currencyName: String,
    private val amount: Int,
    private val source: String,
    private val accrualType: DTDAccrualType,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { tracker.reportNotStarted("currencyAccrual"); return }
        // Widened once so that the same Long goes to validation and to the sink; the amount sent
        // is this value, not one taken from the validated data.
        val amountLong = amount.toLong()
        val data = ValidatorRules.validateCurrencyAccrual(
            currencyName, amountLong, source,
        ) ?: return
        if (Validator.isExcluded("ca", source)) return
        sink.sendCurrencyAccrual(data.currencyName, amountLong, data.source, accrualType)
    }
}
