package network

import java.net.URI
import java.net.URL

class DefaultUrlBuilder(host: String): EditableUrlBuilder {

    private var basePath: String = host
    private var endpoint: String = ""
    /**
     * A repeated key overwrites its earlier value, so each key appears once in the query.
     */
    private val queryParams: MutableMap<String, String> = mutableMapOf()

    override fun build(): URL {
        val fullPath = buildString {
            append(basePath)
            append(endpoint)
            // The "?" is added only when at least one parameter exists.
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
                    append(value)
                    isFirstParam = false
                }
            }
        }
        // Keys and values go in unencoded, so URI throws on characters illegal in a URL.
        return URI(fullPath).toURL()
    }

    override fun appendPath(segment: String) {
        this.basePath += "/$segment"
    }

    override fun setQueryParam(key: String, value: String) {
        queryParams[key] = value
    }

}
