/*
 * Declares the backend requests: config, A/B config, user data, an A/B offer for the suitable
 * experiments, report sending, messaging config and receipt checks, each with the app id and the
 * request identifiers.
 */
package com.eltenix.analytics.internal.backend

import analytics.model.AnalyticsEntity
import analytics.model.Outcome
import analytics.model.PayloadBase
import analytics.payload.PackagesRecord
import app.dalromex.SuitableExperimentSet
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import messaging.MessagingCategoryList
import messaging.MessagingRequestData
import model.AbTestConfig
import payment.verify.ReceiptData

/**
 * The SDK's requests to the backend; each call blocks until its answer is mapped to a result.
 */
internal interface IBackend {
    /**
     * Both config requests send Versions, so the backend answers for this build.
     */
    fun requestConfig(appID: String, sdkIdentifiers: Identifiers, versions: Versions): BackendConfig

    fun requestBackendUserData(appID: String, attempt: Long, identifiers: Identifiers): AnalyticsEntity

    fun requestAbTestConfig(appID: String, sdkIdentifiers: Identifiers, versions: Versions): AbTestConfig

    fun requestAbTestOffer(
        appID: String,
        sdkIdentifiers: Identifiers,
        suitableExperiments: SuitableExperimentSet
    ): PayloadBase

    fun sendAnalytic(appID: String, identifiers: Identifiers, report: PackagesRecord): Outcome

    fun requestMessagingConfig(
        appID: String,
        identifiers: Identifiers,
        messagingRequestObject: MessagingRequestData
    ): MessagingCategoryList

    /**
     * Returns the same response type the payment check passes to the game's completion handler.
     */
    fun sendVerifyReceipt(appID: String, receipt: ReceiptData, identifiers: Identifiers): DTDVerifyResponse
}
