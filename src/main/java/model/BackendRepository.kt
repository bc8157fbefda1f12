package model

import analytics.model.AnalyticsEntity
import analytics.model.BackendMessage
import analytics.model.Outcome
import analytics.model.PayloadBase
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig
import messaging.MessagingCategoryList

/**
 * Delivers each message of Backend to the backend and maps the answer to the caller's result
 * type; failures come back as the error variants of those types.
 */
internal interface BackendRepository {
    fun fetchConfig(appID: String, message: BackendMessage): BackendConfig

    fun fetchBackendUserData(appID: String, message: BackendMessage): AnalyticsEntity

    fun fetchAbTestConfig(appID: String, message: BackendMessage): AbTestConfig

    fun fetchAbTestOffer(appID: String, message: BackendMessage): PayloadBase

    fun sendAnalytics(appID: String, message: BackendMessage, uuid: String): Outcome

    fun fetchMessagingConfig(appID: String, message: BackendMessage): MessagingCategoryList

    fun verifyReceipt(appID: String, message: BackendMessage): DTDVerifyResponse
}
