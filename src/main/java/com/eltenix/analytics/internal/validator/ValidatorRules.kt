/*
 * Checks and trims the arguments of each public analytics call before an event is built from them.
 * Each validate function runs Validator checks, which log and report failure, and uses Bounder to
 * cut strings to the length limits below. The first failed check ends the function with null.
 * Names go through boundName and resource maps through resources, so those limits stay the same
 * across calls. Most functions return new values, while the progression functions write the
 * trimmed values back into the parameters object they were given.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.logger.Logger
import event.Resources
import org.json.JSONObject

/**
 * The checks that each public call's input passes before it reaches the sink. A rule that refuses
 * the input logs why and returns null; strings over their limit are cut, with a warning.
 */
internal object ValidatorRules {
    /**
     * Limit for names, keys, sources, networks, placements and units.
     */
    private const val MAX_NAME_LENGTH = 72
    private const val MAX_ID_LENGTH = 64
    /**
     * Limit for custom-event string values and referral values.
     */
    private const val MAX_VALUE_LENGTH = 255
    /**
     * An event with more parameters is refused, not trimmed.
     */
    private const val MAX_CUSTOM_PARAMS = 20

    /**
     * Refuses a null or empty value. Otherwise the value is only cut to MAX_NAME_LENGTH, so a
     * non-empty name never makes this return null.
     */
    private fun boundName(method: String, argument: String, value: String): String? {
        if (!Validator.notNullOrEmpty(method, argument, value)) return null
        return Bounder.maxNotNullStringLength(method, argument, value, MAX_NAME_LENGTH)
    }

    /** Bounds each resource name; an empty name or a negative amount refuses the whole map. */
    private fun resources(method: String, argument: String, map: Map<String, Long>): Map<String, Long>? {
        // linkedMapOf keeps the caller's key order. Two keys cut to the same bounded name keep the
        // later amount.
        val result = linkedMapOf<String, Long>()
        for ((key, amount) in map) {
            val resource = boundName(method, "$argument key", key) ?: return null
            // The interval starts at 0, so a zero amount passes here, unlike the positive amount
            // validateCurrencyAccrual requires.
            if (!Validator.inInterval(method, "$argument [$key]", amount, 0L, Long.MAX_VALUE)) return null
            result[resource] = amount
        }
        return result
    }

    fun validateInitializeKey(appKey: String): String? {
        if (!Validator.notNullOrEmpty("initialize", "appKey", appKey)) return null
        return appKey
    }

    /**
     * Works on a copy: an over-long user id is cut and a negative level dropped.
     */
    fun validateInitialize(configuration: DTDAnalyticsConfiguration): DTDAnalyticsConfiguration {
        val valid = configuration.clone()
        // The cut id is written into the copy only, so the caller's configuration keeps its
        // original userId.
        valid.userId = Bounder.maxStringLength("initialize", "userId", valid.userId, MAX_ID_LENGTH)
        valid.currentLevel?.let {
            // Only the bad level is cleared while the rest still passes, so this function never
            // returns null.
            if (!Validator.inInterval("initialize", "currentLevel", it, 0, Int.MAX_VALUE)) {
                valid.currentLevel = null
            }
        }
        return valid
    }

    /**
     * No emptiness check happens here. validateReplaceUserId runs its own check before calling
     * this.
     */
    fun validateUserId(method: String, userId: String): String =
        Bounder.maxNotNullStringLength(method, "userId", userId, MAX_ID_LENGTH)

    fun validateReplaceUserId(fromUserId: String, toUserId: String): Pair<String, String>? {
        val method = "replaceUserId"
        if (!Validator.notNullOrEmpty(method, "fromUserId", fromUserId)) return null
        if (!Validator.notNullOrEmpty(method, "toUserId", toUserId)) return null
        // Both ids are cut only after both pass the empty check, so one empty id refuses the pair.
        return Pair(validateUserId(method, fromUserId), validateUserId(method, toUserId))
    }

    fun validateLevel(method: String, level: Int): Int? {
        if (!Validator.inInterval(method, "level", level, 0, Int.MAX_VALUE)) return null
        return level
    }

    fun validateLevelUp(level: Int, balance: Map<String, Long>): Resources? {
        // Only the null check on the result matters. A bad level stops the call before the balance
        // is looked at.
        validateLevel("levelUp", level) ?: return null
        // An empty balance passes and becomes empty Resources, unlike validateCurrentBalance,
        // which refuses it.
        return Resources(resources("levelUp", "balance", balance) ?: return null)
    }

    fun validateAdImpression(
        network: String,
        revenue: Double,
        placement: String?,
        unit: String?
    ): ValidateAdImpressionData? {
        val method = "adImpression"
        val validNetwork = boundName(method, "network", network) ?: return null
        if (!Validator.inInterval(method, "revenue", revenue, 0.0, Double.MAX_VALUE)) return null
        // Placement and unit are only cut, never refused, so a null value for either passes.
        return ValidateAdImpressionData(
            validNetwork,
            revenue,
            Bounder.maxStringLength(method, "placement", placement, MAX_NAME_LENGTH),
            Bounder.maxStringLength(method, "unit", unit, MAX_NAME_LENGTH)
        )
    }

    /** The amount must be positive. */
    fun validateCurrencyAccrual(currencyName: String, amount: Long, source: String): CurrencyAccrualData? {
        val method = "currencyAccrual"
        val validName = boundName(method, "currencyName", currencyName) ?: return null
        val validSource = boundName(method, "source", source) ?: return null
        if (!Validator.inInterval(method, "amount", amount, 1L, Long.MAX_VALUE)) return null
        return CurrencyAccrualData(validName, validSource)
    }

    /**
     * The currency code must have the three letters of an ISO 4217 code.
     */
    fun validateCurrencyPayment(
        method: String,
        orderId: String,
        price: Double,
        productId: String,
        currencyCode: String
    ): PaymentData? {
        // The order id is only tested for emptiness and is passed on uncut, unlike productId.
        if (!Validator.notNullOrEmpty(method, "orderId", orderId)) return null
        val validProductId = boundName(method, "productId", productId) ?: return null
        if (!Validator.inInterval(method, "price", price, 0.0, Double.MAX_VALUE)) return null
        if (!Validator.notNullOrEmpty(method, "currencyCode", currencyCode)) return null
        // Only the length is tested here: for example, USD passes and US is refused.
        if (!Validator.equalStringLength(method, "currencyCode", currencyCode, 3)) return null
        return PaymentData(orderId, price, validProductId, currencyCode)
    }

    fun validateVirtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        purchaseAmount: Int,
        prices: Map<String, Int>
    ): Map<String, Long>? {
        val method = "virtualCurrencyPayment"
        // The bounded purchase id and type are only checked. Just the prices map is returned.
        boundName(method, "purchaseId", purchaseId) ?: return null
        boundName(method, "purchaseType", purchaseType) ?: return null
        if (!Validator.inInterval(method, "purchaseAmount", purchaseAmount, 1, Int.MAX_VALUE)) return null
        if (!Validator.notNullOrEmpty(method, "resources", prices)) return null
        // Prices widen to Long so the shared resources rule applies, and one negative price
        // refuses the whole payment.
        return resources(method, "resources", prices.mapValues { it.value.toLong() })
    }

    fun validateCurrentBalance(balance: Resources): Resources? {
        if (!Validator.notNullOrEmpty("currentBalance", "balance", balance.resource)) return null
        return Resources(resources("currentBalance", "balance", balance.resource) ?: return null)
    }

    /**
     * At most MAX_CUSTOM_PARAMS parameters; keys are bounded like names and string values to
     * MAX_VALUE_LENGTH.
     */
    fun validateCustomEvent(name: String, params: Map<String, Any>): CustomEventData? {
        val method = "customEvent"
        val validName = boundName(method, "eventName", name) ?: return null
        // The count is taken on the raw map: 20 parameters pass, and 21 are refused.
        if (params.size > MAX_CUSTOM_PARAMS) {
            Logger.error("${Validator.methodOccurred(method)}\n\tThe event [$name] has ${params.size} parameters, more than the $MAX_CUSTOM_PARAMS permitted!")
            return null
        }
        val validParams = linkedMapOf<String, Any>()
        for ((key, value) in params) {
            val validKey = boundName(method, "parameter key", key) ?: return null
            // validType sees the bounded key and the raw value. One unsupported value refuses the
            // whole event.
            if (!Validator.validType(method, validKey, value)) return null
            // Only String values are cut. Other accepted values pass unchanged.
            validParams[validKey] =
                if (value is String) Bounder.maxNotNullStringLength(method, validKey, value, MAX_VALUE_LENGTH) else value
        }
        return CustomEventData(validName, validParams)
    }

    fun validateStartProgressionEvent(
        name: String,
        parameters: DTDStartProgressionEventParameters
    ): DTDStartProgressionEventParameters? {
        val method = "startProgressionEvent"
        boundName(method, "eventName", name) ?: return null
        // The parameters object is changed in place, so the caller's instance carries the cut
        // source.
        parameters.source = Bounder.maxStringLength(method, "source", parameters.source, MAX_NAME_LENGTH)
        return parameters
    }

    fun validateFinishProgressionEvent(
        name: String,
        parameters: DTDFinishProgressionEventParameters
    ): FinishProgressionData? {
        val method = "finishProgressionEvent"
        // The name is tested for emptiness but not cut, unlike in the start event.
        if (!Validator.notNullOrEmpty(method, "eventName", name)) return null
        // spent is rewritten before earned is checked, so a refused earned map returns null after
        // spent has already changed in the caller's object.
        parameters.spent = resources(method, "spent", parameters.spent) ?: return null
        parameters.earned = resources(method, "earned", parameters.earned) ?: return null
        return FinishProgressionData(name, parameters)
    }

    /**
     * Each entry must be a purchase in JSON with a non-empty productId and orderId.
     */
    fun validateSubscriptionHistory(purchases: List<String>): List<JSONObject>? {
        val method = "subscriptionHistory"
        // A null from convertToJsonList refuses the whole history.
        val list = purchases.convertToJsonList(method) ?: return null
        if (list.hasEmptyObj()) {
            Logger.error("${Validator.methodOccurred(method)}\n\tThe purchase list has an empty purchase.")
            return null
        }
        // The string-value check is skipped for an empty list, so an empty history comes back as
        // an empty list.
        if (list.isNotEmpty() && !list.containsOnlyStringValues(method)) return null
        for (purchase in list) {
            for (key in listOf("productId", "orderId")) {
                // Each purchase needs the key and a non-empty value for it. productId is tested
                // before orderId.
                if (!purchase.hasRequiredKeys(method, key) || !purchase.notNullOrEmpty(method, key)) return null
            }
        }
        return list
    }

    /** Every step number is accepted: the game numbers its own steps. */
    fun validateTutorial(step: Int): Int? = step

    fun validateSocialNetwork(method: String, network: String): String? =
        boundName(method, "socialNetwork", network)

    fun validateSocialNetworkPost(network: String, reason: String): SocialNetworkPostData? {
        val method = "socialNetworkPost"
        val validNetwork = validateSocialNetwork(method, network) ?: return null
        val validReason = boundName(method, "reason", reason) ?: return null
        return SocialNetworkPostData(validNetwork, validReason)
    }

    fun validateReferrer(utm: Map<DTDReferralProperty, String>): Map<DTDReferralProperty, String>? {
        val method = "referrer"
        // Keys become enum names only for the emptiness check. The returned map keeps the enum
        // keys.
        if (!Validator.notNullOrEmpty(method, "utmData", utm.mapKeys { it.key.name })) return null
        // Values are cut to MAX_VALUE_LENGTH rather than the name limit.
        return utm.mapValues { Bounder.maxNotNullStringLength(method, it.key.name, it.value, MAX_VALUE_LENGTH) }
    }
}
