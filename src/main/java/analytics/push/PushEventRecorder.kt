/*
 * Turns push callbacks into analytics events. Each method builds an event with the current time.
 * It adds the session id only while the activity service reports a valid session, and null
 * otherwise. It then passes the event to the events service and notifies the analytics proxy.
 * Received and opened events also carry the user's location name as a one-element list, or null
 * when no location or name is set.
 */
package analytics.push

import android.content.Context

import app.push.ButtonPushEvent
import app.push.PushEvent
import app.push.PushTokenEvent

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.IUserService

internal class PushEventRecorder(servicesFactory: ServicesFactory, context: Context) : PushListener {

    val eventsService: IEventsService = servicesFactory.eventsService
    val activityService: IActivityService = servicesFactory.activityService
    val userService: IUserService = servicesFactory.userService

    // The location in progress, as every other event carries it
    private fun getLocationList(): List<String>? = userService.location?.name?.let { listOf(it) }

    override fun pushToken(token: String, allowed: Boolean) {
        val event = PushTokenEvent(
            "pt",
            System.currentTimeMillis(),
            activityService.sessionId.takeIf { activityService.isValidSession },
            token,
            allowed
        )

        // The event is added before onEventAdded is called, so the proxy is notified only after
        // addEvent has returned.
        eventsService.addEvent(event)
        Core.analyticsProxy.onEventAdded()
    }

    override fun pushReceive(id: Long, progressValue: Int) {
        val event = PushEvent(
            "pr",
            System.currentTimeMillis(),
            activityService.sessionId.takeIf { activityService.isValidSession },
            id,
            getLocationList()
        )

        eventsService.addEvent(event)
        Core.analyticsProxy.onEventAdded()
    }

    override fun pushOpened(id: Long, buttonId: Int, buttonName: String?) {
        // Unlike the token event, this one also records the button name, which may be null.
        val event = ButtonPushEvent(
            "po",
            System.currentTimeMillis(),
            activityService.sessionId.takeIf { activityService.isValidSession },
            id,
            buttonName,
            getLocationList()
        )

        eventsService.addEvent(event)
        Core.analyticsProxy.onEventAdded()
    }
}
