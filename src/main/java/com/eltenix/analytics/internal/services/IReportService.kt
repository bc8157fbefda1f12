package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import event.Event

/**
 * Packs stored events into reports and sends them to the backend.
 */
internal interface IReportService {
    /** Called after each report the backend accepted. */
    var onReportSendAction: (() -> Unit)?

    /** Sends one event at once, without storing it. */
    fun sendFlashEvent(event: Event)

    fun sendBufferedEvents()

    fun removeInactiveUsers(users: List<User>)

    fun removeAllReports()
}
