/*
 * Declares one operation: producing the URL a request is sent to.
 */
package network

import java.net.URL

interface UrlBuilder {

    fun build() : URL

}
