package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import event.Event

/**
 * Stores events until a report is packed from them. Without a user, the active user's.
 */
internal interface IEventsService {
    /** Called when a user's stored events reach the config's countForRequest. */
    var onFullStackAction: (() -> Unit)?

    fun addEvent(event: Event)

    fun addEvent(event: Event, user: User)

    fun removeInactiveUsers(users: List<User>)

    fun removeAllEvents()
}
