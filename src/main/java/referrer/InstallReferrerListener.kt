/*
 * Receives an install-referrer lookup's result, with a dead service reported separately.
 */
package referrer

interface InstallReferrerListener {
    fun onResult(result: InstallReferrerResult)

    fun onServiceDead()
}
