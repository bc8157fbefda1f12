/*
 * Connects to the Play install-referrer service and maps its setup response to callback calls. On
 * OK it reads the referrer details, reports them, and ends the connection even when the service
 * has died; the other codes go to the matching error callbacks.
 */
package referrer

import android.content.Context
import android.os.DeadObjectException
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.InstallReferrerClient as PlayInstallReferrerClient

/**
 * Wraps the Play install-referrer client: connects, reads the referrer once the connection is
 * set up, ends the connection and reports the outcome to the callback.
 */
class InstallReferrerClient(context: Context) {

    /**
     * One Play client per instance, shared by startConnection and requestReferrerStatus.
     */
    private val client = PlayInstallReferrerClient.newBuilder(context).build()

    fun startConnection(callback: InstallReferrerClientCallback) {
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // Every response code other than the three named ones reports
                // onServiceUnavailable.
                when (responseCode) {
                    // Only DeadObjectException is turned into onServiceDead; endConnection runs in
                    // finally either way, while the error codes below never call it.
                    PlayInstallReferrerClient.InstallReferrerResponse.OK -> try {
                        requestReferrerStatus(callback)
                    } catch (e: DeadObjectException) {
                        callback.onServiceDead()
                    } finally {
                        client.endConnection()
                    }
                    PlayInstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED ->
                        callback.onServiceDisconnected()
                    PlayInstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR ->
                        callback.onDeveloperError()
                    else -> callback.onServiceUnavailable()
                }
            }

            // A later loss of the connection reports the same callback as the SERVICE_DISCONNECTED
            // response code.
            override fun onInstallReferrerServiceDisconnected() {
                callback.onServiceDisconnected()
            }
        })
    }

    /**
     * Reads the referrer of a connected client; a dead service throws DeadObjectException.
     */
    fun requestReferrerStatus(callback: InstallReferrerClientCallback) {
        val details = client.installReferrer
        callback.onReferrerDetails(
            details.installReferrer,
            details.googlePlayInstantParam,
            details.referrerClickTimestampSeconds,
            details.installBeginTimestampSeconds
        )
    }
}
