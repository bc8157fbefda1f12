/*
 * Declares how callers connect to the install referrer service and later ask for its status.
 */
package di

import referrer.InstallReferrerErrorListener
import referrer.InstallReferrerListener

interface InstallReferrerSource {

    fun startConnection(installReferrerListener: InstallReferrerListener)

    fun requestReferrerStatus(installReferrerListener: InstallReferrerErrorListener)
}
