/*
 * Public entry point that turns application calls into work for the analytics core. Most methods
 * wrap their arguments, together with Core.analyticsProxy, in an action object and hand it to
 * QueueManager.runIncoming. The identifiers listener is the exception among queued calls: it is
 * paired with Core.analyticsObserver instead. Getter methods return nothing and deliver their
 * value through the supplied block, because the value is produced when the queued action runs. A
 * few calls skip the queue and act on shared singletons directly: initialization goes to
 * Core.initialize, COPPA mode sets a flag on Core, the log level goes to Logger, and the virtual
 * currency and buffered-send calls go to the proxy.
 */
package com.eltenix.analytics.external.analytics

import android.content.Context
import analytics.dispatch.AdImpressionAction
import analytics.dispatch.CurrencyAccrualAction
import analytics.dispatch.CurrentBalanceAction
import analytics.dispatch.CurrencyPaymentAction
import analytics.dispatch.CustomEventAction
import analytics.dispatch.FinishProgressionEventAction
import analytics.dispatch.GetCurrentLevelAction
import analytics.dispatch.GetDeviceIdAction
import analytics.dispatch.GetObfuscatedAccountIdAction
import analytics.dispatch.GetTrackingAvailabilityAction
import analytics.dispatch.GetUserIdAction
import analytics.dispatch.IsRestoreTransactionHistoryRequiredAction
import analytics.dispatch.LevelUpAction
import analytics.dispatch.GetSdkVersionAction
import analytics.dispatch.ReferrerAction
import analytics.dispatch.ReplaceUserIdAction
import analytics.dispatch.SetCurrentLevelAction
import analytics.dispatch.SetTrackingAvailabilityAction
import analytics.dispatch.SetUserIdAction
import analytics.dispatch.SocialNetworkConnectAction
import analytics.dispatch.SocialNetworkPostAction
import analytics.dispatch.StartProgressionEventAction
import analytics.dispatch.SubscriptionHistoryAction
import analytics.dispatch.TutorialAction
import analytics.observer.SetIdentifiersListenerAction
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import app.events.PaymentType

object DTDAnalytics {
    /**
     * Builds a fresh default configuration on every call and forwards to the three-argument
     * overload.
     */
    fun initialize(appKey: String, context: Context) =
        initialize(appKey, DTDAnalyticsConfiguration(), context)

    /**
     * Passes the configuration object as given and returns whatever Core.initialize returns;
     * nothing here is queued.
     */
    fun initialize(
        appKey: String,
        analyticsConfiguration: DTDAnalyticsConfiguration,
        context: Context
    ) =
        Core.initialize(appKey, analyticsConfiguration, context)

    /**
     * Same as the plain initialize overload but keeps the remote-config listener, using a fresh
     * default configuration.
     */
    fun initializeWithAbTest(
        appKey: String,
        context: Context,
        abConfigListener: DTDRemoteConfigListener
    ) =
        initializeWithAbTest(appKey, DTDAnalyticsConfiguration(), context, abConfigListener)

    /**
     * Differs from the plain initialize only in passing the remote-config listener as a fourth
     * argument to Core.initialize.
     */
    fun initializeWithAbTest(
        appKey: String,
        analyticsConfiguration: DTDAnalyticsConfiguration,
        context: Context,
        abConfigListener: DTDRemoteConfigListener
    ) =
        Core.initialize(appKey, analyticsConfiguration, context, abConfigListener)

    /**
     * Sets the shared flag directly rather than through the queue; no method in this object sets
     * it back to false.
     */
    fun coppaControlEnable() {
        Core.coppaCompliant = true
    }

    /**
     * Null is passed through unchanged inside the action.
     */
    fun setIdentifiersListener(listener: DTDIdentifiersListener?) {
        QueueManager.runIncoming(
            SetIdentifiersListenerAction(
                Core.analyticsObserver,
                listener
            )
        )
    }

    /**
     * Reads and writes go straight to Logger without queueing, so a new level is visible to the
     * next read at once.
     */
    var logLevel: DTDLogLevel
        get() {
            return Logger.logLevel
        }
        set(level) {
            Logger.logLevel = level
        }

    /**
     * Runs on the caller's thread rather than through the queue. Passing null replaces any
     * callback stored earlier.
     */
    fun setInitializationCompleteCallback(callback: (() -> Unit)?) {
        Core.analyticsObserver.apply {
            initializationCompleteCallback = callback
            // If the observer already reports initialization, notification happens here and now,
            // so a callback registered late still fires; otherwise it only stays stored on the
            // observer.
            if (initialized) {
                notifyInitializationComplete()
            }
        }
    }

    /**
     * Queued like the other calls, so it takes its place after any actions already submitted.
     */
    fun setUserId(userId: String) {
        QueueManager.runIncoming(SetUserIdAction(Core.analyticsProxy, userId))
    }

    fun replaceUserId(fromUserId: String, toUserId: String) {
        QueueManager.runIncoming(
            ReplaceUserIdAction(
                Core.analyticsProxy,
                fromUserId,
                toUserId
            )
        )
    }

    fun setCurrentLevel(currentLevel: Int) {
        QueueManager.runIncoming(
            SetCurrentLevelAction(
                Core.analyticsProxy,
                currentLevel
            )
        )
    }

    fun setTrackingAvailability(value: Boolean) {
        QueueManager.runIncoming(
            SetTrackingAvailabilityAction(
                Core.analyticsProxy,
                value
            )
        )
    }

    /**
     * The device id may arrive as null, and the block is called from wherever the queued action
     * runs, not before this method returns.
     */
    fun getDeviceId(block: (deviceId: String?) -> Unit) {
        QueueManager.runIncoming(GetDeviceIdAction(Core.analyticsProxy, block))
    }

    fun getSdkVersion(block: (sdkVersion: String) -> Unit) {
        QueueManager.runIncoming(GetSdkVersionAction(Core.analyticsProxy, block))
    }

    fun getUserId(block: (userId: String?) -> Unit) {
        QueueManager.runIncoming(GetUserIdAction(Core.analyticsProxy, block))
    }

    fun getCurrentLevel(block: (currentLevel: Int?) -> Unit) {
        QueueManager.runIncoming(GetCurrentLevelAction(Core.analyticsProxy, block))
    }

    fun getTrackingAvailability(block: (trackingAvailability: Boolean) -> Unit) {
        QueueManager.runIncoming(GetTrackingAvailabilityAction(Core.analyticsProxy, block))
    }

    fun getObfuscatedAccountId(block: (obfuscatedAccountId: String?) -> Unit) {
        QueueManager.runIncoming(GetObfuscatedAccountIdAction(Core.analyticsProxy, block))
    }

    /**
     * JvmOverloads gives Java callers a one-argument form that uses a new empty parameters object.
     */
    @JvmOverloads
    fun customEvent(
        eventName: String,
        customEventParameters: DTDCustomEventParameters = DTDCustomEventParameters()
    ) {
        QueueManager.runIncoming(
            CustomEventAction(
                Core.analyticsProxy,
                eventName,
                customEventParameters
            )
        )
    }

    fun currencyAccrual(
        currencyName: String,
        currencyAmount: Int,
        source: String,
        type: DTDAccrualType
    ) {
        QueueManager.runIncoming(
            CurrencyAccrualAction(
                Core.analyticsProxy,
                currencyName,
                currencyAmount,
                source,
                type
            )
        )
    }

    /**
     * The single price and currency are turned into a one-entry map keyed by currency, e.g.
     * currency "gold" with price 50 becomes mapOf("gold" to 50), then the multi-currency
     * overload's proxy call is reused.
     */
    fun virtualCurrencyPayment(
        purchaseId: String, purchaseType: String,
        purchaseAmount: Int, purchasePrice: Int, purchaseCurrency: String
    ) {
        // Unlike most calls here, this goes straight to analyticsProxy, which queues it itself.
        Core.analyticsProxy.virtualCurrencyPayment(
            purchaseId,
            purchaseType,
            purchaseAmount,
            mapOf(purchaseCurrency to purchasePrice)
        )
    }

    /**
     * Keys are currency names and values are prices; the map is passed to the proxy unchanged.
     */
    fun virtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        purchaseAmount: Int,
        map: Map<String, Int>
    ) {
        Core.analyticsProxy.virtualCurrencyPayment(purchaseId, purchaseType, purchaseAmount, map)
    }

    /**
     * When omitted, the resource map defaults to a new empty mutable map for each call.
     */
    @JvmOverloads
    fun levelUp(level: Int, resource: Map<String, Long> = mutableMapOf()) {
        QueueManager.runIncoming(LevelUpAction(Core.analyticsProxy, level, resource))
    }

    fun currentBalance(balance: Map<String, Long>) {
        QueueManager.runIncoming(CurrentBalanceAction(Core.analyticsProxy, balance))
    }

    /**
     * Note the action takes parameters before the event name, the reverse of this method's order.
     */
    @JvmOverloads
    fun startProgressionEvent(
        eventName: String,
        parameters: DTDStartProgressionEventParameters = DTDStartProgressionEventParameters()
    ) {
        QueueManager.runIncoming(
            StartProgressionEventAction(
                Core.analyticsProxy,
                parameters,
                eventName
            )
        )
    }

    @JvmOverloads
    fun finishProgressionEvent(
        eventName: String,
        parameters: DTDFinishProgressionEventParameters = DTDFinishProgressionEventParameters()
    ) {
        QueueManager.runIncoming(
            FinishProgressionEventAction(
                Core.analyticsProxy,
                parameters,
                eventName
            )
        )
    }

    /**
     * Shares CurrencyPaymentAction with subscriptionPayment; only the PaymentType differs.
     */
    fun realCurrencyPayment(
        orderId: String,
        price: Double,
        productId: String,
        currencyCode: String
    ) {
        QueueManager.runIncoming(
            CurrencyPaymentAction(
                Core.analyticsProxy,
                PaymentType.RealCurrencyPayment,
                orderId,
                price,
                productId,
                currencyCode
            )
        )
    }

    /**
     * Same arguments as realCurrencyPayment, tagged as PaymentType.SubscriptionPayment.
     */
    fun subscriptionPayment(
        orderId: String,
        price: Double,
        productId: String,
        currencyCode: String
    ) {
        QueueManager.runIncoming(
            CurrencyPaymentAction(
                Core.analyticsProxy,
                PaymentType.SubscriptionPayment,
                orderId,
                price,
                productId,
                currencyCode
            )
        )
    }

    /**
     * The answer is delivered through the block once the queued action runs.
     */
    fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit) {
        QueueManager.runIncoming(
            IsRestoreTransactionHistoryRequiredAction(
                Core.analyticsProxy,
                block
            )
        )
    }

    fun subscriptionHistory(purchaseList: List<String>) {
        QueueManager.runIncoming(SubscriptionHistoryAction(Core.analyticsProxy, purchaseList))
    }

    fun tutorial(step: Int) {
        QueueManager.runIncoming(TutorialAction(Core.analyticsProxy, step))
    }

    fun socialNetworkConnect(socialNetwork: DTDSocialNetwork) {
        QueueManager.runIncoming(SocialNetworkConnectAction(Core.analyticsProxy, socialNetwork))
    }

    fun socialNetworkPost(socialNetwork: DTDSocialNetwork, reason: String) {
        QueueManager.runIncoming(
            SocialNetworkPostAction(
                Core.analyticsProxy,
                socialNetwork,
                reason
            )
        )
    }

    /**
     * Each entry maps a DTDReferralProperty to its string value.
     */
    fun referrer(utmData: Map<DTDReferralProperty, String>) {
        QueueManager.runIncoming(ReferrerAction(Core.analyticsProxy, utmData))
    }

    /**
     * Placement and unit may be null.
     */
    fun adImpression(
        network: String,
        revenue: Double,
        placement: String?,
        unit: String?
    ) {
        QueueManager.runIncoming(
            AdImpressionAction(
                Core.analyticsProxy,
                network,
                revenue,
                placement,
                unit
            )
        )
    }

    /**
     * Calls the proxy directly; the proxy queues the send behind the actions already waiting.
     */
    fun sendBufferedEvents() {
        Core.analyticsProxy.sendBufferedEvents()
    }
}
