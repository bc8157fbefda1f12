/*
 * Sealed set of outcomes returned by IRequest.send, so a when over it must handle the string
 * result and every failure case.
 */
package com.eltenix.analytics.internal.network

internal sealed class Response {
    data class ResponseResult(val result: String) : Response()
    data class ResponseError(
        val responseCode: Int,
        val responseMessage: String,
        val failedPackage: String
    ) : Response()
    data class ResponseDataReadError(val message: String?) : Response()
    object ResponseInputNull : Response()
    object ResponseConnectionNull : Response()
    data class DoNotRetryIdentification(val responseCode: Int) : Response()
}
