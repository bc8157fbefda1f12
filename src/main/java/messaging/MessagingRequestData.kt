/*
 * Describes the client in a request: SDK version name and code, app version and language. The
 * public constructor takes four arguments and fills categoriesVersion itself. The toString output
 * uses the name MessagingRequestObject.
 */
package messaging

// categoriesVersion takes part in equals/hashCode/toString but is always 0
internal data class MessagingRequestData private constructor(
    val sdkVersion: String,
    val sdkCodeVersion: Long,
    val appVersion: String,
    val categoriesVersion: Int,
    val language: String
) {
    constructor(sdkVersion: String, sdkCodeVersion: Long, appVersion: String, language: String) :
        this(sdkVersion, sdkCodeVersion, appVersion, 0, language)

    override fun toString(): String =
        "MessagingRequestObject(sdkVersion=$sdkVersion, sdkCodeVersion=$sdkCodeVersion, appVersion=$appVersion, categoriesVersion=$categoriesVersion, language=$language)"
}
