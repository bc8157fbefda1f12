/*
 * Turns a referrer client's callbacks and thrown exceptions into InstallReferrerResult values for
 * one registered listener. startConnection stores the listener and then starts the client with a
 * shared callback object that forwards each event to it. requestReferrerStatus reuses that same
 * callback, so its results reach whichever listener the last startConnection stored. Its own
 * failures go instead to the error listener passed to it.
 */
package di

import android.os.DeadObjectException
import referrer.InstallReferrerClient
import referrer.InstallReferrerClientCallback
import referrer.InstallReferrerErrorListener
import referrer.InstallReferrerListener
import referrer.InstallReferrerResult

class InstallReferrerService(
    private val referrerClient: InstallReferrerClient,
) : InstallReferrerSource {


    /**
     * Null until startConnection runs, so callbacks that arrive before then are dropped by the
     * safe calls.
     */
    private var listener: InstallReferrerListener? = null

    // Forwards client callbacks to the listener registered in startConnection
    private val callback = object : InstallReferrerClientCallback {
        override fun onReferrerDetails(
            installReferrer: String,
            googlePlayInstant: Boolean,
            referrerClickTime: Long,
            appInstallTime: Long
        ) {
            listener?.onResult(
                InstallReferrerResult.ReferrerDetails(
                    installReferrer = installReferrer,
                    googlePlayInstant = googlePlayInstant,
                    referrerClickTime = referrerClickTime,
                    appInstallTime = appInstallTime
                )
            )
        }

        override fun onServiceUnavailable() {
            listener?.onResult(InstallReferrerResult.ServiceUnavailable)
        }

        override fun onServiceDisconnected() {
            listener?.onResult(InstallReferrerResult.ServiceDisconnected)
        }

        override fun onDeveloperError() {
            listener?.onResult(InstallReferrerResult.DeveloperError)
        }

        // Unlike the other events, a dead service goes to a dedicated listener method rather than
        // to onResult.
        override fun onServiceDead() {
            listener?.onServiceDead()
        }
    }

    override fun startConnection(installReferrerListener: InstallReferrerListener) {
        try {
            // Stored before starting the client, so a callback fired during startConnection
            // already finds it.
            listener = installReferrerListener
            referrerClient.startConnection(callback)
        } catch (e: SecurityException) {
            installReferrerListener.onResult(InstallReferrerResult.PermissionDenied)
        } catch (e: NoClassDefFoundError) {
            installReferrerListener.onResult(InstallReferrerResult.LibraryMissing)
        } catch (e: DeadObjectException) {
            installReferrerListener.onResult(InstallReferrerResult.ServiceDead)
        } catch (e: Exception) {
            installReferrerListener.onResult(InstallReferrerResult.ServiceDisconnected)
        }
    }

    override fun requestReferrerStatus(installReferrerListener: InstallReferrerErrorListener) {
        try {
            // Does not replace the stored listener, so status results go to the one from
            // startConnection.
            referrerClient.requestReferrerStatus(callback)
        } catch (e: NoClassDefFoundError) {
            installReferrerListener.onServiceUnavailable()
        } catch (e: DeadObjectException) {
            installReferrerListener.onServiceDisconnected()
        } catch (e: Exception) {
            installReferrerListener.onServiceDisconnected()
        }
    }

}
