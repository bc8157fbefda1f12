package analytics.dispatch

/** A cleared user card goes out at once, with the buffered events. */
internal class ClearedCardAction(private val components: ElteNixEventController) : () -> Unit {
    override fun invoke() = components.sendBufferedEvents()
}
