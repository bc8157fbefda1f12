package analytics.dispatch

/** Stores the last background time in the activity service. */
internal class UpdateBackgroundTimeAction(private val components: ElteNixEventController) : () -> Unit {
	/**
	 * Runs on the caller's thread; it schedules nothing itself.
	 */
	override fun invoke() = components.servicesFactory.activityService.updateLastBackgroundTime()
}
