package request

import analytics.model.RequestContent
import com.eltenix.analytics.internal.network.IRequest
import com.eltenix.analytics.internal.network.IRequestBuilder
import com.eltenix.analytics.internal.network.IRequestContent
import http.HttpMethod
import network.EditableUrlBuilder
import network.HttpRequest

/**
 * Collects path, query, content and identifier for one request; build() hands them to an
 * HttpRequest. Without content the request goes out with an empty body and no headers.
 */
internal class RequestBuilder(
    private val method: HttpMethod,
    private val urlBuilder: EditableUrlBuilder
) : IRequestBuilder {

    private var content: IRequestContent? = null
    private var identifier: String = ""

    override fun appendPathSegment(segment: String) {
        urlBuilder.appendPath(segment)
    }

    override fun setQueryParam(key: String, value: String) {
        urlBuilder.setQueryParam(key, value)
    }

    override fun setContent(content: IRequestContent) {
        this.content = content
    }

    override fun setRequestIdentifier(identifier: String) {
        this.identifier = identifier
    }

    override fun build(): IRequest =
        HttpRequest(urlBuilder, method, content ?: RequestContent("", emptyMap()), identifier)
}
