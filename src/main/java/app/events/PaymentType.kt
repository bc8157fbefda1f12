/*
 * Two payment kinds: real currency payments and subscription payments.
 */
package app.events

enum class PaymentType {
    RealCurrencyPayment, SubscriptionPayment
}
