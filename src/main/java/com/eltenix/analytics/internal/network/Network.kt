/*
 * Implements INetwork by creating a new RequestBuilder on every call, pairing the HTTP method with
 * a DefaultUrlBuilder for the given host.
 */
package com.eltenix.analytics.internal.network

import http.HttpMethod
import network.DefaultUrlBuilder
import request.RequestBuilder

internal class Network : INetwork {
    override fun get(host: String) : IRequestBuilder =
        RequestBuilder(HttpMethod.GET, DefaultUrlBuilder(host))

    override fun post(host: String) : IRequestBuilder =
        RequestBuilder(HttpMethod.POST, DefaultUrlBuilder(host))
}
