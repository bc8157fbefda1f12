/*
 * Sends a real-currency or subscription payment when invoked. Both payment types take the same
 * path (validation, then the exclusion check, then sendPayment). They differ only in the type
 * label passed to validation, the exclusion key, and the call name reported when no sink exists.
 */
package analytics.dispatch

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules
import app.events.PaymentType

internal class CurrencyPaymentAction(
    private val tracker: EventSinkHolder,
    private val paymentType: PaymentType,
    private val orderId: String,
    private val price: Double,
    private val productId: String,
    private val currencyCode: String,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) {
            when (paymentType) {
                PaymentType.RealCurrencyPayment -> tracker.reportNotStarted("realCurrencyPayment")
                PaymentType.SubscriptionPayment -> tracker.reportNotStarted("subscriptionPayment")
            }
            return
        }
        when (paymentType) {
            PaymentType.RealCurrencyPayment -> {
                // Validation receives the payment type as a string label; a null result drops the
                // payment.
                val data = ValidatorRules.validateCurrencyPayment(
                    "RealCurrencyPayment", orderId, price, productId, currencyCode,
                ) ?: return
                if (Validator.isExcluded("rp", null)) return
                // The paymentType field is passed through unchanged alongside the validated data.
                sink.sendPayment(data, paymentType)
            }
            PaymentType.SubscriptionPayment -> {
                val data = ValidatorRules.validateCurrencyPayment(
                    "SubscriptionPayment", orderId, price, productId, currencyCode,
                ) ?: return
                // Subscriptions are checked under their own exclusion key, so excluding them is
                // separate from excluding real-currency payments.
                if (Validator.isExcluded("sbs", null)) return
                sink.sendPayment(data, paymentType)
            }
        }
    }
}
