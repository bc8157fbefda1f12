package com.eltenix.analytics.internal.services

import app.event.query.ConditionOperator
import app.event.query.EventValue
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.validator.Validator
import event.Event

/**
 * Stores each event as an EventObject row of its user, tells the A/B event provider of it, and
 * calls onFullStackAction once that user has countForRequest events stored.
 */
internal class EventsService(
    private val stateManager: IStateManager,
    private val eventRepository: IRepository,
    private val eventController: IEventController
) : IEventsService {

    override var onFullStackAction: (() -> Unit)? = null

    override fun addEvent(event: Event) {
        addEvent(event, stateManager.activeUser)
    }

    override fun addEvent(event: Event, user: User) {
        // With tracking off no event is kept (Core and setTrackingAvailability set the flag around "ts").
        if (!stateManager.activeProject.trackingAvailable) return
        val configuration = stateManager.activeProject.configuration
        if (Validator.isAllExcluded(configuration.exclude?.all)) return

        val eventObject = EventObject(userId = user.idKey, code = event.code, eventJson = event.json)
        eventRepository.insert(eventObject)
        Logger.debug("Event added: $event")
        eventController.getEventProvider()?.invoke(eventObject)

        val stored = eventRepository.getAll(EventObject.columnsTypes).count { (it as EventObject).userId == user.idKey }
        if (stored >= configuration.countForRequest) {
            onFullStackAction?.invoke()
        }
    }

    override fun removeInactiveUsers(users: List<User>) {
        val userIds = users.map { it.idKey }
        val events = eventRepository.getAll(EventObject.columnsTypes).filter { (it as EventObject).userId in userIds }
        // Rows are deleted by _id; nothing is deleted when the users have no events.
        if (events.isNotEmpty()) {
            eventRepository.delete(events, events.map { EventParam("_id", EventValue.LongValue(it.idKey)) }, ConditionOperator.JEST_ONE)
        }
    }

    override fun removeAllEvents() {
        eventRepository.deleteAll()
    }
}
