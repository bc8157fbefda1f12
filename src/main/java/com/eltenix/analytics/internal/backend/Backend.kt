/*
 * Implements IBackend by turning each request's inputs into a JSON text body, wrapping it with the
 * caller's identifiers in a BackendMessage, and passing it with the app ID to the repository. The
 * repository's result is returned unchanged. The class holds no state besides the repository, and
 * its methods do not depend on each other, so they can be called in any order. Two of the body
 * builders catch JSONException, log it and fall back to a fixed body, so the request is still
 * made.
 */
package com.eltenix.analytics.internal.backend

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.logger.Logger
import model.AbTestConfig
import analytics.model.AnalyticsEntity
import analytics.model.BackendMessage
import model.BackendRepository
import analytics.model.Outcome
import analytics.model.PayloadBase
import app.dalromex.SuitableExperimentSet
import analytics.payload.PackageJsonMapper
import analytics.payload.PackagesRecord
import messaging.MessagingCategoryList
import messaging.MessagingRequestData
import payment.verify.ReceiptData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class Backend(val repository: BackendRepository): IBackend {

    /**
     * The versions JSON is sent as the body as is; the returned BackendConfig may be a ConfigEntry
     * or a stateless case such as ConfigErr.
     */
    override fun requestConfig(appID: String, sdkIdentifiers: Identifiers, versions: Versions): BackendConfig {
        return repository.fetchConfig(appID, BackendMessage(versions.getJson(), sdkIdentifiers))
    }

    override fun requestBackendUserData(
        appID: String,
        attempt: Long,
        identifiers: Identifiers
    ): AnalyticsEntity {
        // The body is a single-key object: attempt 2 gives {"attempt":2}.
        val jsonDataBody = JSONObject()
        jsonDataBody.accumulate("attempt", attempt)
        return repository.fetchBackendUserData(appID, BackendMessage(jsonDataBody.toString(), identifiers))
    }

    override fun requestAbTestConfig(
        appID: String,
        sdkIdentifiers: Identifiers,
        versions: Versions
    ): AbTestConfig {
        return repository.fetchAbTestConfig(appID, BackendMessage(versions.getJson(), sdkIdentifiers))
    }

    override fun requestAbTestOffer(
        appID: String,
        sdkIdentifiers: Identifiers,
        suitableExperiments: SuitableExperimentSet
    ): PayloadBase {
        // For ids 3 and 7 the body is {"suitableExperiments":[3,7]}; each id goes through toLong,
        // so the array holds long numbers.
        val data: String = try {
            val array = JSONArray()
            val jsonDataBody = JSONObject()
            for (i in suitableExperiments.experimentIds) {
                array.put(i.toLong())
            }
            jsonDataBody.accumulate("suitableExperiments", array)
            jsonDataBody.toString()
        } catch (e: JSONException) {
            Logger.error("suitableExperiments", e)
            "{}"
        }
        return repository.fetchAbTestOffer(appID, BackendMessage(data, sdkIdentifiers))
    }

    override fun sendAnalytic(appID: String, identifiers: Identifiers, report: PackagesRecord): Outcome {
        // All packages go into one report, giving {"reports":[{"packages":[...]}]}; an empty
        // package list still sends one report with an empty packages array.
        val reportToSend = JSONArray()
        val someReport = JSONObject()
        val things = JSONArray()
        for (o in report.packages) {
            things.put(PackageJsonMapper.toJson(o))
        }
        someReport.accumulate("packages", things)
        reportToSend.put(someReport)
        val dataBody = JSONObject().accumulate("reports", reportToSend)
        val data = dataBody.toString()
        // The report's uuid is passed as a separate argument and is not part of the JSON body.
        return repository.sendAnalytics(appID, BackendMessage(data, identifiers), report.uuid)
    }

    override fun requestMessagingConfig(
        appID: String,
        identifiers: Identifiers,
        messagingRequestObject: MessagingRequestData
    ): MessagingCategoryList {
        // Each of the five request fields is copied under its own name; on a fresh object,
        // accumulate just sets the key.
        val jsonDataBody = JSONObject()
        jsonDataBody.accumulate("sdkVersion", messagingRequestObject.sdkVersion)
        jsonDataBody.accumulate("sdkCodeVersion", messagingRequestObject.sdkCodeVersion)
        jsonDataBody.accumulate("appVersion", messagingRequestObject.appVersion)
        jsonDataBody.accumulate("categoriesVersion", messagingRequestObject.categoriesVersion)
        jsonDataBody.accumulate("language", messagingRequestObject.language)
        val data = jsonDataBody.toString()
        return repository.fetchMessagingConfig(appID, BackendMessage(data, identifiers))
    }

    override fun sendVerifyReceipt(
        appID: String,
        receipt: ReceiptData,
        identifiers: Identifiers
    ): DTDVerifyResponse {
        val data = try {
            // Two receipt fields are renamed on the way out: publicKey becomes key and signature
            // becomes sig.
            JSONObject().let {
                it.put("platform", receipt.platform)
                it.put("key", receipt.publicKey)
                it.put("receipt", receipt.receipt)
                it.put("sig", receipt.signature)
                it.toString()
            }
        } catch (e: JSONException) {
            Logger.error("", e)
            ""
        }
        return repository.verifyReceipt(
            appID,
            BackendMessage(data, identifiers)
        )
    }
}
