/*
 * Collects path segments, query parameters, body content and an identifier through setters, then
 * build produces the sendable IRequest.
 */
package com.eltenix.analytics.internal.network

internal interface IRequestBuilder {
    fun appendPathSegment(segment: String)

    fun setQueryParam(key: String, value: String)

    fun setContent(content: IRequestContent)

    fun setRequestIdentifier(identifier: String)

    fun build(): IRequest
}
