/*
 * Joins a base URL, appended path segments and query parameters into a URL when build is called.
 * Path segments extend the host in call order. Parameters keep their insertion order, and setting
 * a key again replaces its value in place.
 */
package network

import java.net.URI
import java.net.URL
import java.net.URLEncoder

class DefaultUrlBuilder(host: String): EditableUrlBuilder {

    private var basePath: String = host
    private var endpoint: String = ""
    private val queryParams: MutableMap<String, String> = mutableMapOf()

    override fun build(): URL {
        val fullPath = buildString {
            append(basePath)
            append(endpoint)
            if (queryParams.isNotEmpty()) {
                append("?")
            }
            var isFirstParam = true
            queryParams.forEach { (key, value) ->
                if (value != null) {
                    if (!isFirstParam) {
                        append("&")
                    }
                    append(key)
                    append("=")
                    append(URLEncoder.encode(value, "UTF-8"))
                    isFirstParam = false
                }
            }
        }
        // Values are URL-encoded; keys go in as they are, so URI throws on a key illegal in a URL.
        return URI(fullPath).toURL()
    }

    override fun appendPath(segment: String) {
        // No slash is trimmed, so a host that ends in / produces a double slash.
        this.basePath += "/$segment"
    }

    override fun setQueryParam(key: String, value: String) {
        queryParams[key] = value
    }

}
