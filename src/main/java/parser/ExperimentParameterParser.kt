/*
 * Turns the backend's JSON answers into the SDK's result models, one method per answer: SDK
 * config, user data, A/B config, offers, messaging categories and receipt checks. Each method
 * taking a string catches JSONException, logs it through Logger and returns an error value of its
 * result type. The exception is parseMessagingCategories, which returns the categories read before
 * the failure. The array overload of parse has no catch of its own; parseAbTestConfig calls it
 * inside its own try, so one bad parameter fails the whole A/B config.
 */
package parser

import analytics.model.AnalyticsEntity
import analytics.model.DeviceIds
import analytics.model.ExperimentParameter
import analytics.model.OffersError
import analytics.model.OffersPayload
import analytics.model.PayloadBase
import analytics.model.SuitableExperiment
import analytics.model.SummaryBackendData
import analytics.model.UserDataNoConnection
import analytics.model.UserProperties
import analytics.model.UserStats
import app.dalromex.ExperimentRecord
import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.BackendUserProperties
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ConfigJsonError
import com.eltenix.analytics.internal.backend.ExcludeEvents
import com.eltenix.analytics.internal.logger.Logger
import messaging.MessagingButton
import messaging.MessagingCategory
import messaging.MessagingCategoryList
import model.AbTestConfig
import model.AbTestConfigError
import model.RemoteConfig
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the backend's JSON answers (and the stored copies written in the same shape) into the
 * SDK's models. An unreadable answer gives the error variant of the result type.
 */
internal class ExperimentParameterParser {

    /**
     * The SDK config, in the keys that ConfigEntry.getJson writes; a missing key keeps its default.
     */
    fun parse(json: String): BackendConfig = try {
        val obj = JSONObject(json)
        // Each optX call falls back to the matching default when its key is missing or can't be
        // converted, so "{}" yields the default configuration with exclude and userProperties left
        // null.
        val defaults = ConfigEntry.setDefaultConfiguration()
        // userProperties is null only when the object itself is absent; {"userProperties": {}}
        // still yields BackendUserProperties with an empty country, because optString returns an
        // empty string for a missing key.
        ConfigEntry(
            timeForRequest = obj.optLong("timeForRequest", defaults.timeForRequest),
            countForRequest = obj.optInt("countForRequest", defaults.countForRequest),
            eventParamsCount = obj.optInt("eventParamsCount", defaults.eventParamsCount),
            sessionTimeout = obj.optLong("sessionTimeout", defaults.sessionTimeout),
            serverTime = obj.optLong("serverTime", defaults.serverTime),
            aliveTimeout = obj.optLong("aliveTimeout", defaults.aliveTimeout),
            userCounting = obj.optBoolean("userCounting", defaults.userCounting),
            currencyAggregationTimeout = obj.optLong("currencyAggregationTimeout", defaults.currencyAggregationTimeout),
            numberOfCurrencies = obj.optLong("numberOfCurrencies", defaults.numberOfCurrencies),
            userCardKeysCount = obj.optLong("userCardKeysCount", defaults.userCardKeysCount),
            exclude = obj.optJSONObject("exclude")?.let { parseExclude(it) },
            userProperties = obj.optJSONObject("userProperties")?.optString("country")
                ?.let { BackendUserProperties(it) },
            sbsConfigVersion = obj.optLong("sbsConfigVersion", defaults.sbsConfigVersion)
        )
    } catch (e: JSONException) {
        Logger.error("Config answer can't be read", e)
        ConfigJsonError
    }

    private fun parseExclude(obj: JSONObject): ExcludeEvents {
        // Each event code maps to its array's elements in order, e.g. {"events": {"ce": ["a",
        // "b"]}} gives "ce" to ["a", "b"]; a code whose value is not an array throws, and parse
        // turns that into ConfigJsonError.
        val events = obj.optJSONObject("events")?.let { events ->
            events.keys().asSequence().associateWith { code ->
                val values = events.getJSONArray(code)
                List(values.length()) { values.get(it) }
            }
        }
        // all stays null when the key is absent, so callers can tell an unsent flag from false.
        return ExcludeEvents(
            version = obj.optLong("version", -1L),
            all = if (obj.has("all")) obj.getBoolean("all") else null,
            eventsList = events
        )
    }

    /**
     * Remote-config parameters: `[{"key": k, "values": {group: value}}]`.
     */
    fun parse(array: JSONArray): List<ExperimentParameter> = List(array.length()) { i ->
        val obj = array.getJSONObject(i)
        // Both "key" and "values" are required; a missing one throws out of this method, which
        // relies on its caller's catch.
        val values = obj.getJSONObject("values")
        // Group values keep their raw JSON types: {"key": "price", "values": {"A": 1, "B": "x"}}
        // gives price with A to 1 and B to "x".
        ExperimentParameter(obj.getString("key"), values.keys().asSequence().associateWith { values.get(it) })
    }

    /**
     * The backend ids and the user data, both read from one object.
     */
    fun parseUserData(json: String): AnalyticsEntity = try {
        val obj = JSONObject(json)
        SummaryBackendData(
            DeviceIds(obj.longOrNull("eltenixId"), obj.longOrNull("crossPlatformEltenixId"),
                obj.longOrNull("eltenixIdTimestamp")),
            UserStats(
                created = obj.longOrNull("created"),
                isNewUser = if (obj.has("isNewUser")) obj.getBoolean("isNewUser") else null,
                firstVersion = if (obj.has("firstVersion")) obj.getString("firstVersion") else null,
                payingCapacity = obj.longOrNull("payingCapacity"),
                paymentsCount = obj.longOrNull("paymentsCount"),
                paymentsSum = if (obj.has("paymentsSum")) obj.getDouble("paymentsSum") else null,
                subscriptionPaymentsCount = obj.longOrNull("subscriptionPaymentsCount"),
                subscriptionPaymentsSum = if (obj.has("subscriptionPaymentsSum")) obj.getDouble("subscriptionPaymentsSum") else null,
                subscriptionStatus = obj.longOrNull("subscriptionStatus"),
                channel = obj.longOrNull("channel"),
                campaign = obj.longOrNull("campaign")
            )
        )
    } catch (e: JSONException) {
        Logger.error("Backend user data can't be read", e)
        UserDataNoConnection
    }

    /**
     * The A/B config: `{version, userProperties{country}, experiments[{id, creationDate, updateDate,
     * completionDate, isTesting, parameters[...], conditions[...]}]}`.
     */
    fun parseAbTestConfig(json: String): AbTestConfig = try {
        val obj = JSONObject(json)
        // A missing experiments array reads as empty, so {"version": 3} gives version 3 with no
        // experiments, while a missing version throws and yields AbTestConfigError.
        val experiments = obj.optJSONArray("experiments") ?: JSONArray()
        RemoteConfig(
            version = obj.getLong("version"),
            experiments = List(experiments.length()) { i ->
                val exp = experiments.getJSONObject(i)
                // Only id is required per experiment; creationDate and completionDate default to
                // 0, updateDate to -1 and isTesting to false, and a missing conditions array is
                // passed on as "[]".
                ExperimentRecord(
                    experimentId = exp.getLong("id"),
                    creationDate = exp.optLong("creationDate"),
                    updateDate = exp.optLong("updateDate", -1),
                    completionDate = exp.optLong("completionDate"),
                    isTesting = exp.optBoolean("isTesting"),
                    parameters = parse(exp.optJSONArray("parameters") ?: JSONArray()),
                    conditions = ExperimentRecord.parseConditions((exp.optJSONArray("conditions") ?: JSONArray()).toString())
                )
            },
            userProperties = obj.optJSONObject("userProperties")?.let { UserProperties(it.optString("country")) }
        )
    } catch (e: JSONException) {
        // One unreadable experiment discards the whole config, not just that entry.
        Logger.error("A/B config can't be read", e)
        AbTestConfigError
    }

    /**
     * The offer: `[{id, group}]`, one entry per experiment the backend put the user in.
     */
    fun parseOffers(json: String): PayloadBase = try {
        // The answer must be a top-level array; an object throws and gives OffersError, while "[]"
        // gives an empty OffersPayload.
        val array = JSONArray(json)
        // Each entry needs a numeric id and a group string: [{"id": 7, "group": "B"}] gives one
        // SuitableExperiment(7, "B").
        OffersPayload(List(array.length()) { i ->
            array.getJSONObject(i).let { SuitableExperiment(it.getLong("id"), it.getString("group")) }
        })
    } catch (e: JSONException) {
        Logger.error("Offer can't be read", e)
        OffersError
    }

    /**
     * Messaging categories: `{"categories": [{id, buttons: [{id, activationMode, text}]}]}`.
     */
    fun parseMessagingCategories(json: String): MessagingCategoryList = MessagingCategoryList().also { list ->
        try {
            // Categories are added one by one, so a failure keeps those read before it: if the
            // second of three is malformed, the list holds only the first.
            val categories = JSONObject(json).getJSONArray("categories")
            for (i in 0 until categories.length()) {
                val category = categories.getJSONObject(i)
                // A category needs a buttons array, even an empty one, and each button needs id,
                // activationMode and text.
                val buttons = category.getJSONArray("buttons")
                list.categories.add(MessagingCategory(category.getString("id"), List(buttons.length()) { b ->
                    buttons.getJSONObject(b).let {
                        MessagingButton(it.getString("id"), it.getString("activationMode"), it.getString("text"))
                    }
                }))
            }
        } catch (e: JSONException) {
            Logger.error("Messaging categories can't be read", e)
        }
    }

    /**
     * The receipt check: `{"status": name of a DTDReceiptStatus, "result": text}`.
     */
    fun parseReceiptStatus(json: String): DTDVerifyResponse = try {
        val obj = JSONObject(json)
        val status = obj.getString("status")
        // Statuses match by exact enum name; an unknown name falls back to ReceiptInternalError,
        // the same status a parse failure gives, and a missing "result" gives null.
        DTDVerifyResponse(
            DTDReceiptStatus.values().firstOrNull { it.name == status } ?: DTDReceiptStatus.ReceiptInternalError,
            if (obj.has("result")) obj.getString("result") else null
        )
    } catch (e: JSONException) {
        Logger.error("Receipt check answer can't be read", e)
        DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
    }

    /**
     * Null for an absent key or JSON null; a present value that can't be read as a number throws.
     */
    private fun JSONObject.longOrNull(key: String): Long? = if (has(key) && !isNull(key)) getLong(key) else null
}
