/*
 * Builds request content by passing the given JSON through unchanged and turning the identifiers
 * into an ordered header map. DeviceId is always present. Each other identifier is added only when
 * it is non-null, and X-Id-Encoding comes last.
 */
package request

import analytics.model.RequestContent
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.network.IRequestContent

internal class RequestEncoder : RequestContentFactory {

    override fun buildRequestContent(json: String, ids: Identifiers): IRequestContent {

        // A linked map keeps insertion order, so with only deviceId abc and userId u1 set, the
        // headers iterate as DeviceId=abc, UserId=u1, X-Id-Encoding=base64.
        val headers = linkedMapOf<String, String>()
        headers["DeviceId"] = ids.deviceId

        if (ids.previousDeviceId != null) {
            headers["PreviousDeviceId"] = ids.previousDeviceId!!
        }

        if (ids.userId != null) {
            headers["UserId"] = ids.userId!!
        }

        if (ids.previousUserId != null) {
            headers["PreviousUserId"] = ids.previousUserId!!
        }

        if (ids.eltenixId != null) {
            // Identifiers that are not strings are sent in their toString form.
            headers["EltenixId"] = ids.eltenixId!!.toString()
        }

        if (ids.crossPlatformEltenixId != null) {
            headers["CrossPlatformEltenixId"] = ids.crossPlatformEltenixId!!.toString()
        }

        if (ids.eltenixIdTimestamp != null) {
            headers["EltenixIdTimestamp"] = ids.eltenixIdTimestamp!!.toString()
        }
        headers["X-Id-Encoding"] = "base64"

        return RequestContent(
            requestContent = json,
            headers = headers
        )
    }
}
