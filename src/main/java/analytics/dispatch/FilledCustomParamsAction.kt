package analytics.dispatch

/** A filled user card goes out at once, with the buffered events. */
internal class FilledCustomParamsAction(private val components: ElteNixEventController) : () -> Unit {
    override fun invoke() = components.sendBufferedEvents()
}
