/*
 * Lists the two HTTP methods a request can use: GET or POST.
 */
package http

internal enum class HttpMethod {
    GET,
    POST
}
