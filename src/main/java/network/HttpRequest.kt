/*
 * Sends one HTTP request and turns its outcome into a Response. send builds the URL, opens a
 * connection and writes the body for POST. It then maps the status code to a do-not-retry, body or
 * error result, and maps any exception to a read error. describe formats the request for logs, and
 * cleanup closes a stream and disconnects after every send.
 */
package network

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.network.IRequest
import com.eltenix.analytics.internal.network.IRequestContent
import com.eltenix.analytics.internal.network.Response
import com.eltenix.analytics.internal.utils.JsonPretty
import http.HttpMethod
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Main object for sending a requests
 *
 * @property urlBuilder address of the server
 * @property type Type of http method, e.g.: POST, GET
 * @property requestContent content of the request
 * @property requestIdentifier identifier of the content, logged when not empty
 */
internal class HttpRequest(
    private val urlBuilder: UrlBuilder,
    private val type: HttpMethod,
    private val requestContent: IRequestContent,
    private val requestIdentifier: String,
) : IRequest {

    /**
     * Set by send and read by describe, so logs show the latest attempted address; it stays null
     * until a URL has been built.
     */
    private var url: URL? = null

    override fun send(): Response {
        var con: HttpURLConnection? = null
        try {
            val requestUrl = urlBuilder.build()
            url = requestUrl
            con = (requestUrl.openConnection() as? HttpURLConnection)
                ?: return Response.ResponseConnectionNull

            // Both values are milliseconds: 10 s to wait on reads and 60 s to connect.
            con.readTimeout = 10000
            con.connectTimeout = 60000

            if (type == HttpMethod.POST) {
                con.requestMethod = "POST"
                // The body is written before connect because doOutput and request properties can't
                // change once the connection is open.
                writeBody(con)
            } else {
                con.requestMethod = "GET"
            }

            con.connect()

            // Only 200 and 202 have their body read; any other code, such as 201, becomes
            // ResponseError.
            return if (con.responseCode == 422) {
                Response.DoNotRetryIdentification(con.responseCode)
            } else if (con.responseCode == HttpURLConnection.HTTP_OK || con.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                val inputStream = con.inputStream
                if (inputStream != null) {
                    Logger.debug(describe(type, requestContent))
                    readResponse(inputStream)
                } else {
                    Response.ResponseInputNull
                }
            } else {
                Response.ResponseError(con.responseCode, con.responseMessage, describe(type, requestContent))
            }
        } catch (e: Exception) {
            // Any exception, including a failed URL build, is logged and returned as
            // ResponseDataReadError.
            Logger.error(describe(type, requestContent))
            con?.disconnect()
            return Response.ResponseDataReadError(e.message)
        } finally {
            con?.cleanup()
        }
    }

    private fun describe(
        method: HttpMethod,
        content: IRequestContent,
    ): String {
        // Each entry becomes a tab-indented key: value line, and the lines are joined by a comma
        // and newline.
        val header = content.header.map { "\t\t${it.key}: ${it.value}" }.joinToString(",\n")
        val base64Header = content.base64Headers.map { "\t\t${it.key}: ${it.value}" }.joinToString(",\n")
        var uuid = ""
        if (requestIdentifier.isNotEmpty()) {
            uuid = " Content UUID: $requestIdentifier\n"
        }
        return "[Network Module] " +
                "\n Method: ${method.name}" +
                "\n URL: $url" +
                "\n Headers: " +
                "\n$header" +
                "\n EncodedHeaders: " +
                "\n$base64Header" +
                "\n$uuid" +
                " Content: ${JsonPretty.toPrettyJson(String(content.content))}\n"
    }

    private fun writeBody(connection: HttpURLConnection) {
        // Empty content sends neither headers nor a body.
        if (requestContent.isEmpty()) return

        requestContent.base64Headers.forEach {
            connection.setRequestProperty(it.key, it.value)
    }
        connection.doOutput = true
        connection.outputStream.write(requestContent.content)
        connection.outputStream.flush()
        connection.outputStream.close()
    }

    private fun readResponse(stream: InputStream): Response {
        return try {
            val buff = ByteArray(4096)
            val baos = ByteArrayOutputStream()
            var len = 0
            // Reads until read returns -1 at end of stream; a 10000-byte body arrives in chunks of
            // 4096, 4096 and 1808 bytes, which are decoded with the default charset.
            while (stream.read(buff).also { len = it } > 0) {
                baos.write(buff, 0, len)
            }
            Response.ResponseResult(String(baos.toByteArray()))
        } catch (e: IOException) {
            // An IOException while reading ends here as ResponseDataReadError and does not reach
            // send's catch.
            Response.ResponseDataReadError(e.message)
        }
    }

    private fun HttpURLConnection.cleanup() {
        try {
            // Codes of 400 and up close errorStream, others close inputStream; failures here are
            // swallowed so disconnect still runs.
            if (this.responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                this.errorStream?.close()
            } else {
                this.inputStream?.close()
            }
        } catch (e: Exception) {
            // failures while closing the streams are ignored
        }
        this.disconnect()
    }

}
