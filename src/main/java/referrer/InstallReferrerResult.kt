package referrer

/**
 * Only ReferrerDetails carries a referrer; every other outcome means none could be read.
 */
sealed class InstallReferrerResult {
    data class ReferrerDetails(
        val installReferrer: String,
        val googlePlayInstant: Boolean,
        val referrerClickTime: Long,
        val appInstallTime: Long
    ) : InstallReferrerResult()

    object ServiceUnavailable : InstallReferrerResult()
    object ServiceDisconnected : InstallReferrerResult()
    object DeveloperError : InstallReferrerResult()
    object PermissionDenied : InstallReferrerResult()
    object LibraryMissing : InstallReferrerResult()
    object ServiceDead : InstallReferrerResult()
}
