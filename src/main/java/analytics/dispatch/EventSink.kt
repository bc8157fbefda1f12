package analytics.dispatch

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.validator.PaymentData
import com.eltenix.analytics.internal.validator.SocialNetworkPostData
import com.eltenix.analytics.internal.validator.ValidateAdImpressionData
import event.Resources
import org.json.JSONObject
import app.events.PaymentType

/**
 * Receives the events and queries that the dispatch actions forward.
 */
internal interface EventSink {
    /** Returns the number of pending events. */
    fun getPendingEventCount(): Int

    /** Get device ID. */
    fun getDeviceId(callback: (String) -> Unit)

    /** Get user ID. */
    fun getUserId(callback: (String) -> Unit)

    /** Get tracking enabled status. */
    fun getTrackingEnabled(callback: (Boolean) -> Unit)

    /** Set tracking availability. */
    fun setTrackingAvailability(value: Boolean)

    /** Get SDK version. */
    fun getSdkVersion(callback: (String) -> Unit)

    /** Sets the user ID. */
    fun setUserId(userId: String)

    /** Replaces a stored user ID. */
    fun replaceUserId(fromUserId: String, toUserId: String)

    /** Get current level. */
    fun getCurrentLevel(callback: (Int) -> Unit)

    /** Get obfuscated account ID. */
    fun getObfuscatedAccountId(callback: (String) -> Unit)

    /**
     * Sets the current user level.
     */
    fun setLevel(level: Int)

    /**
     * Sends resource balances tied to the given level.
     */
    fun sendBalanceForLevel(userLevel: Int, map: Resources)

    /**
     * Receives a balance already checked by validation.
     */
    fun sendCurrentBalance(resources: Resources)

    /**
     * Receives the validated name and parameters, not the caller's originals.
     */
    fun sendCustomEvent(name: String, params: Map<String, Any>)

    /** Request sending buffered events. */
    fun sendBufferedEvents()

    /** Virtual currency payment. */
    fun sendVirtualCurrencyPayment(purchaseId: String, purchaseType: String, price: Long, resources: Resources)

    /** Custom currency accrual. */
    fun sendCurrencyAccrual(
        currencyName: String,
        amount: Long,
        source: String,
        accrualType: DTDAccrualType,
    )

    /** Start progression event. */
    fun sendStartProgressionEvent(
        eventName: String,
        parameters: DTDStartProgressionEventParameters,
    )

    /** Finish progression event. */
    fun sendFinishProgressionEvent(
        eventName: String,
        parameters: DTDFinishProgressionEventParameters,
    )

    /** Send payment (real currency or subscription). */
    fun sendPayment(json: PaymentData, paymentType: PaymentType)

    /** Get whether the transaction history must be restored. */
    fun isRestoreTransactionHistoryRequired(callback: (Boolean) -> Unit)

    /** Send subscription history. */
    fun sendSubscriptionHistory(subscriptionStatuses: List<JSONObject>)

    /** Send social network connect. */
    fun sendSocialNetworkConnect(name: String)

    /** Send social network post. */
    fun sendSocialNetworkPost(data: SocialNetworkPostData)

    /** Send tutorial step. */
    fun sendTutorialStep(step: Int)

    /** Send referral properties. */
    fun sendReferralProperties(properties: Map<DTDReferralProperty, String>)

    /** Send ad impression. */
    fun sendAdImpression(data: ValidateAdImpressionData)

    /** Start activity. */
    fun startActivity()

    /** Stop activity. */
    fun stopActivity()
}
