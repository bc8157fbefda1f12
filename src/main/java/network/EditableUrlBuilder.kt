/*
 * Extends UrlBuilder with setters for path segments and query parameters.
 */
package network

interface EditableUrlBuilder: UrlBuilder {

    fun appendPath(segment: String)

    fun setQueryParam(key: String, value: String)

}
