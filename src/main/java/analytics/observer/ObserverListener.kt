package analytics.observer

/**
 * The identifiers handler of the SDK: passes each new backend id on to the observer.
 */
internal class ObserverListener(private val observer: AnalyticsObserver) : (Long?) -> Unit {
    override fun invoke(elteNixId: Long?) = observer.onIdentifiersUpdated(elteNixId)
}
