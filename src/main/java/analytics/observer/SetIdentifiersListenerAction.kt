package analytics.observer

import com.eltenix.analytics.external.analytics.DTDIdentifiersListener

/**
 * Stores the listener; once the SDK is started, the listener hears the current identifiers at
 * once.
 */
internal class SetIdentifiersListenerAction(
    private val observer: AnalyticsObserver,
    private val listener: DTDIdentifiersListener?,
) : () -> Unit {
    override fun invoke() {
        observer.identifiersListener = listener
        if (observer.enabled) {
            observer.logicBroadcaster?.notifyIdentifiersUpdated()
        }
    }
}
