package analytics.dispatch

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules
import payment.PaymentType

internal class CurrencyPaymentAction(
    private val tracker: EventSinkHolder,
    private val paymentType: PaymentType,
    private val currencyCode: String,
    private val price: Double,
    private val orderId: String,
    private val receipt: String,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        // Each payment type is reported under its own API name so the not-started message names
        // the call actually made.
        if (sink == null) {
            when (paymentType) {
                PaymentType.CURRENCY -> tracker.reportNotStarted("realCurrencyPayment")
                PaymentType.SUBSCRIPTION -> tracker.reportNotStarted("subscriptionPayment")
            }
            return
        }
        // Both branches differ only in the validation label and exclusion code; the same sink call
        // carries the type through.
        when (paymentType) {
            PaymentType.CURRENCY -> {
                val data = ValidatorRules.validateCurrencyPayment(
                    "RealCurrencyPayment", currencyCode, price, orderId, receipt,
                ) ?: return
                // Exclusion is checked only after validation passes.
                if (Validator.isExcluded("rp", null)) return
                sink.sendPayment(data, paymentType)
            }
            PaymentType.SUBSCRIPTION -> {
                val data = ValidatorRules.validateCurrencyPayment(
                    "SubscriptionPayment", currencyCode, price, orderId, receipt,
                ) ?: return
                // Subscriptions have their own exclusion code, separate from real currency
                // payments.
                if (Validator.isExcluded("sbs", null)) return
                sink.sendPayment(data, paymentType)
            }
        }
    }
}
