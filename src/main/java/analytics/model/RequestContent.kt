package analytics.model

import android.util.Base64
import com.eltenix.analytics.internal.network.IRequestContent

/**
 * A UTF-8 JSON body with its headers. The id values travel Base64-encoded (as X-Id-Encoding
 * announces); X-Id-Encoding itself and the content type are sent as they are.
 */
internal class RequestContent(
    requestContent: String,
    headers: Map<String, String>
) : IRequestContent {

    override val content: ByteArray = requestContent.toByteArray(Charsets.UTF_8)

    override val header: Map<String, String> =
        if (requestContent.isEmpty()) headers else headers + (IRequestContent.HEADER_KEY_TYPE to JSON_TYPE)

    override val base64Headers: Map<String, String> = header.mapValues { (key, value) ->
        if (key == ID_ENCODING || key == IRequestContent.HEADER_KEY_TYPE) value
        else Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    override fun isEmpty(): Boolean = content.isEmpty()

    private companion object {
        const val ID_ENCODING = "X-Id-Encoding"
        const val JSON_TYPE = "application/json"
    }
}
