package com.eltenix.analytics.internal.services

import app.events.Transaction
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import org.json.JSONObject

/**
 * The active project's stored flags and configuration, and the device facts the events carry.
 */
internal interface IProjectService {
    /** Saved with the project, so it survives a restart. */
    var trackingAvailable: Boolean

    var isRefererSent: Boolean

    val deviceConstants: DeviceConstants

    val deviceResolution: DeviceResolution

    val advertisingId: AdvertisingIdResult

    val deviceIdentifiers: DeviceIdentifiers

    val deviseOwner: DTDPlatformOwner

    val isUserCounting: Boolean

    /** The most currencies an aggregated resources event may carry. */
    val numberOfCurrencies: Long

    /** The most custom keys the user card may hold. */
    val userCardKeysCount: Long

    val applicationData: ApplicationData

    val obfuscatedAccountId: String

    fun getReferrerData(installReferrer: (String) -> Unit)

    fun getSDKVersion(): String

    fun isCurrencyPaymentMarked(orderId: String): Boolean

    fun markCurrencyPayment(orderId: String)

    /** Groups the purchases of the history by product, with the order ids of each. */
    fun gerActualPurchaseList(purchases: List<JSONObject>): List<Transaction>

    fun paramsCount(): Int

    /** Hands the configuration's limits and exclusions to the Validator. */
    fun updateValidator()
}
