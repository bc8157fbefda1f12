/*
 * Receives two of the failure outcomes of an install-referrer lookup.
 */
package referrer

interface InstallReferrerErrorListener {
    fun onServiceUnavailable()

    fun onServiceDisconnected()
}
