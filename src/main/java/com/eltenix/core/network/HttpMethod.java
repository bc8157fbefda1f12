/*
 * The HTTP request methods available to this SDK's network requests.
 */
package com.eltenix.core.network;

public enum HttpMethod {
    GET,
    POST
}
