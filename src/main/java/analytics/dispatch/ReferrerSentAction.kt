/*
 * Handles a delivered referrer. It buffers an attribution event built from the given source,
 * flushes the buffered events, then sets isRefererSent in the project service.
 */
package analytics.dispatch

import event.Attribution

internal class ReferrerSentAction(private val components: ElteNixEventController) : (String) -> Unit {
    override fun invoke(encryptedSource: String) {
        val attributionEvent = Attribution(encryptedSource = encryptedSource)
        components.eventsService.addEvent(attributionEvent)
        components.reportService.sendBufferedEvents()
        components.projectService.isRefererSent = true
    }
}
