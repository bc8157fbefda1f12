package analytics.observer

import callbacks.SdkCallbacks
import com.eltenix.analytics.external.analytics.DTDIdentifiersListener

/**
 * Tells the game that initialization completed and which identifiers the backend gave.
 */
internal class AnalyticsObserver {
    var initializationCompleteCallback: (() -> Unit)? = null

    /** Set on the incoming queue, read on the caller's thread. */
    @Volatile
    var initialized = false

    var logicBroadcaster: SdkCallbacks? = null
    var enabled = false
    var identifiersListener: DTDIdentifiersListener? = null

    fun notifyInitializationComplete() {
        initializationCompleteCallback?.invoke()
    }

    fun start() {
        initialized = true
        notifyInitializationComplete()
    }

    fun onIdentifiersUpdated(elteNixId: Long?) {
        if (enabled && elteNixId != null) {
            identifiersListener?.onReceived(elteNixId)
        }
    }
}
