/*
 * Implements BackendRepository by sending every request through the single private post helper.
 * The helper joins the network builder, the content factory and the shared base URL, and each
 * fetch maps the returned Response into its own result type with the parser. Because baseUrl is
 * read on every call, a change takes effect for the next request. Receipt checks and messaging
 * never fail with an error type; they fall back to a default value.
 */
package analytics.model

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.ConfigNoConnection
import com.eltenix.analytics.internal.network.INetwork
import com.eltenix.analytics.internal.network.Response
import messaging.MessagingCategoryList
import model.AbTestConfig
import model.AbTestConfigError
import model.AbTestConfigNoConnection
import model.BackendRepository
import parser.ExperimentParameterParser
import request.RequestContentFactory

/**
 * POSTs each message to `baseUrl/<endpoint>?app=<app key>` with the ids as headers, and maps the
 * answer: a 200/202 body goes to the parser, a failed connection to the no-connection result and
 * any other answer to the error result.
 */
internal class BackendDispatcher(
    private val network: INetwork,
    private val contentFactory: RequestContentFactory,
    private val parser: ExperimentParameterParser
) : BackendRepository {

    companion object {
        /**
         * Base URL of the backend, without a trailing "/"; set before the SDK starts.
         */
        @Volatile
        var baseUrl: String = ""
    }

    /**
     * In each when, the branch without is matches ResponseConnectionNull by equality, while
     * ResponseDataReadError is matched by type.
     */
    override fun fetchConfig(appID: String, message: BackendMessage): BackendConfig =
        when (val response = post("config", appID, message)) {
            is Response.ResponseResult -> parser.parse(response.result)
            is Response.ResponseDataReadError, Response.ResponseConnectionNull -> ConfigNoConnection
            else -> ConfigErr
        }

    /**
     * Only DoNotRetryIdentification maps to the do-not-retry result. Every other non-result
     * answer, read errors included, becomes no-connection.
     */
    override fun fetchBackendUserData(appID: String, message: BackendMessage): AnalyticsEntity =
        when (val response = post("userdata", appID, message)) {
            is Response.ResponseResult -> parser.parseUserData(response.result)
            is Response.DoNotRetryIdentification -> UserDataDoNotRetry
            else -> UserDataNoConnection
        }

    override fun fetchAbTestConfig(appID: String, message: BackendMessage): AbTestConfig =
        when (val response = post("abconfig", appID, message)) {
            is Response.ResponseResult -> parser.parseAbTestConfig(response.result)
            is Response.ResponseDataReadError, Response.ResponseConnectionNull -> AbTestConfigNoConnection
            else -> AbTestConfigError
        }

    override fun fetchAbTestOffer(appID: String, message: BackendMessage): PayloadBase =
        when (val response = post("offer", appID, message)) {
            is Response.ResponseResult -> parser.parseOffers(response.result)
            is Response.ResponseDataReadError, Response.ResponseConnectionNull -> OffersNoConnection
            else -> OffersError
        }

    /**
     * Only this call passes a request uuid; the others use the empty default. Any answer other
     * than a result counts as Failure.
     */
    override fun sendAnalytics(appID: String, message: BackendMessage, uuid: String): Outcome =
        if (post("analytics", appID, message, uuid) is Response.ResponseResult) Outcome.Success else Outcome.Failure

    /**
     * Any failed answer yields a list built with the no-argument constructor, so callers get no
     * error type here.
     */
    override fun fetchMessagingConfig(appID: String, message: BackendMessage): MessagingCategoryList =
        when (val response = post("messaging", appID, message)) {
            is Response.ResponseResult -> parser.parseMessagingCategories(response.result)
            else -> MessagingCategoryList()
        }

    /**
     * Any failed answer becomes an internal-error receipt status with a null second value.
     */
    override fun verifyReceipt(appID: String, message: BackendMessage): DTDVerifyResponse =
        when (val response = post("receipt", appID, message)) {
            is Response.ResponseResult -> parser.parseReceiptStatus(response.result)
            else -> DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
        }

    /**
     * baseUrl is read at each call. The endpoint is appended as a path segment, the app key
     * becomes the app query parameter, and the content is built from the message's data and id.
     */
    private fun post(endpoint: String, appID: String, message: BackendMessage, uuid: String = ""): Response {
        val builder = network.post(baseUrl)
        builder.appendPathSegment(endpoint)
        builder.setQueryParam("app", appID)
        builder.setContent(contentFactory.buildRequestContent(message.data, message.id))
        builder.setRequestIdentifier(uuid)
        return builder.build().send()
    }
}
