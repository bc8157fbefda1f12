/*
 * A built request; send performs it and reports the outcome as a Response.
 */
package com.eltenix.analytics.internal.network

internal interface IRequest {
    fun send(): Response
}
