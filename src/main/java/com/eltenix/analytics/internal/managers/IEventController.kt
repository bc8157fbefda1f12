package com.eltenix.analytics.internal.managers

import app.dalromex.ExperimentMarker
import com.eltenix.analytics.internal.domain.EventObject

/**
 * Shared switch between A/B testing and report sending: who is told of new events, whether reports
 * may leave, and the experiment marker that stored events carry when they are sent.
 */
interface IEventController {

    fun setEventProvider(provider: ((EventObject) -> Unit)?)

    fun getEventProvider(): ((EventObject) -> Unit)?

    fun stopReportSending()

    fun startReportSending()

    fun isReportSendingEnable(): Boolean

    /**
     * Keeps the event that matched an experiment until the config is applied or dropped.
     */
    fun freezeEvent(event: EventObject)

    fun clearFreezedEvent()

    fun setExperimentMarker(marker: ExperimentMarker?)

    /**
     * The events as they go into a report: with a marker set, each one carries it.
     */
    fun richEventObjects(events: List<EventObject>): List<EventObject>
}
