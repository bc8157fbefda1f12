package com.eltenix.analytics.internal.network

import request.HttpMethod
import request.RequestBuilder
import url.UrlBuilder

/**
 * Each call builds a new RequestBuilder and UrlBuilder from the host, so builders share no state.
 */
internal class Network : INetwork {
    override fun get(host: String) : IRequestBuilder =
        RequestBuilder(HttpMethod.GET, UrlBuilder(host))

    override fun post(host: String) : IRequestBuilder =
        RequestBuilder(HttpMethod.POST, UrlBuilder(host))
}
