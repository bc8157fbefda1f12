/*
 * Receives the outcome of InstallReferrerClient.startConnection: the referrer details, or one of
 * four failure reasons.
 */
package referrer

/**
 * Outcomes of one install-referrer lookup.
 */
interface InstallReferrerClientCallback {
    fun onReferrerDetails(
        installReferrer: String,
        googlePlayInstant: Boolean,
        referrerClickTime: Long,
        appInstallTime: Long
    )

    fun onServiceUnavailable()

    fun onServiceDisconnected()

    fun onDeveloperError()

    fun onServiceDead()
}
