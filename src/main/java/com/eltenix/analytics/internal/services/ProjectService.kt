/*
 * Exposes the active project's tracking and referrer flags and writes each change straight to the
 * project row matched by applicationKey. It passes device and application facts through from the
 * state manager. It also records which order ids had a currency payment in the active project,
 * builds a hashed account id, groups purchase history by product, and pushes configuration limits
 * into the Validator. Every getter reads the state manager at call time, so a switch of active
 * project or user shows at once.
 */
package com.eltenix.analytics.internal.services

import app.event.query.EventValue
import app.events.PaymentMark
import app.events.Transaction
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.validator.Validator
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * The active project's flags, saved to its row at once, the device facts of the state manager,
 * and the payment marks of the project.
 */
internal class ProjectService(
    private val stateManager: IStateManager,
    private val projectRepository: IRepository,
    private val paymentMarkRepository: IRepository
) : IProjectService {

    /**
     * The setter changes the state manager's own project object and then persists it with save, so
     * readers in memory and the stored row both get the new value.
     */
    override var trackingAvailable: Boolean
        get() = stateManager.activeProject.trackingAvailable
        set(value) {
            val project = stateManager.activeProject
            project.trackingAvailable = value
            save(project)
        }

    override var isRefererSent: Boolean
        get() = stateManager.activeProject.isReferralSent
        set(value) {
            val project = stateManager.activeProject
            project.isReferralSent = value
            save(project)
        }

    override val deviceConstants: DeviceConstants
        get() = stateManager.deviceConstants

    override val deviceResolution: DeviceResolution
        get() = stateManager.deviceResolution

    override val advertisingId: AdvertisingIdResult
        get() = stateManager.advertisingId

    override val deviceIdentifiers: DeviceIdentifiers
        get() = stateManager.activeDeviceIdentifiers

    override val deviseOwner: DTDPlatformOwner
        get() = stateManager.deviseOwner

    override val isUserCounting: Boolean
        get() = stateManager.activeProject.configuration.userCounting

    override val numberOfCurrencies: Long
        get() = stateManager.activeProject.configuration.numberOfCurrencies

    override val userCardKeysCount: Long
        get() = stateManager.activeProject.configuration.userCardKeysCount

    override val applicationData: ApplicationData
        get() = stateManager.applicationData

    /**
     * A SHA-256 of the active user's id (the device id for a user without one), in hex: an
     * account id that a store can keep without learning the user's id.
     */
    override val obfuscatedAccountId: String
        get() {
            // When userId is null, the device identifier is used instead. The same id always gives
            // the same 64-character hex string, because SHA-256 yields 32 bytes and %02x writes
            // each byte as two digits.
            val id = stateManager.activeUser.userId ?: deviceIdentifiers.deviceIdentifier
            return MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }

    override fun getReferrerData(installReferrer: (String) -> Unit) {
        stateManager.getReferrerData(installReferrer)
    }

    override fun getSDKVersion(): String = stateManager.applicationData.sdkVersionName

    /**
     * Both projectId and orderId must match, so the same order id marked under another project
     * does not count.
     */
    override fun isCurrencyPaymentMarked(orderId: String): Boolean {
        val projectId = stateManager.activeProject.idKey
        return paymentMarkRepository.getAll(PaymentMark.columns.getColumns())
            .any { it is PaymentMark && it.projectId == projectId && it.orderId == orderId }
    }

    override fun markCurrencyPayment(orderId: String) {
        // No duplicate check is made here, so marking one order twice stores two rows;
        // isCurrencyPaymentMarked answers true in either case.
        paymentMarkRepository.insert(PaymentMark(-1, stateManager.activeProject.idKey, orderId))
    }

    /**
     * Purchases without a productId are left out; the order ids of one product go together.
     */
    override fun gerActualPurchaseList(purchases: List<JSONObject>): List<Transaction> {
        // LinkedHashMap keeps products in the order of their first purchase, so the returned list
        // follows the history.
        val transactions = LinkedHashMap<String, JSONArray>()
        for (purchase in purchases) {
            val productId = purchase.optString("productId")
            // optString reads a missing productId as an empty string, so such purchases are
            // skipped.
            if (productId.isEmpty()) continue
            val ids = transactions.getOrPut(productId) { JSONArray() }
            // The product entry is created before the orderId check. For example, purchases (A,
            // o1), (B, no order), (A, o2) give Transaction(A, [o1, o2]) and Transaction(B, []).
            purchase.optString("orderId").takeIf { it.isNotEmpty() }?.let { ids.put(it) }
        }
        return transactions.map { Transaction(it.key, it.value) }
    }

    override fun paramsCount(): Int = stateManager.activeProject.configuration.eventParamsCount

    /**
     * Writes into Validator's shared properties, so every later validation uses these values until
     * the next call.
     */
    override fun updateValidator() {
        val configuration = stateManager.activeProject.configuration
        Validator.numberOfCurrencies = configuration.numberOfCurrencies
        // A null exclude leaves excludedOptions null.
        Validator.excludedOptions = configuration.exclude?.eventsList
    }

    private fun save(project: Project) {
        // The whole project object is written over the row whose applicationKey matches.
        projectRepository.update(listOf(EventParam("applicationKey", EventValue.StringValue(project.applicationKey))), project)
    }
}
