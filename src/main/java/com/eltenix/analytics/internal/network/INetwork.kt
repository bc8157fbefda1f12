/*
 * Starts GET or POST requests to a host, each returning a request builder.
 */
package com.eltenix.analytics.internal.network

internal interface INetwork {
    fun get(host: String): IRequestBuilder

    fun post(host: String): IRequestBuilder
}
