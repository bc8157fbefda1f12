package com.eltenix.analytics.internal.managers

import app.dalromex.ExperimentMarker
import com.eltenix.analytics.internal.domain.EventObject
import org.json.JSONObject

/**
 * Holds the state in memory only: sending is on and nothing is frozen or marked at start.
 */
class EventController : IEventController {

    private var eventProvider: ((EventObject) -> Unit)? = null
    private var reportSendingEnable = true
    private var freezedEvent: EventObject? = null
    private var experimentMarker: ExperimentMarker? = null

    override fun setEventProvider(provider: ((EventObject) -> Unit)?) {
        eventProvider = provider
    }

    override fun getEventProvider(): ((EventObject) -> Unit)? = eventProvider

    override fun stopReportSending() {
        reportSendingEnable = false
    }

    override fun startReportSending() {
        reportSendingEnable = true
    }

    override fun isReportSendingEnable(): Boolean = reportSendingEnable

    override fun freezeEvent(event: EventObject) {
        freezedEvent = event
    }

    override fun clearFreezedEvent() {
        freezedEvent = null
    }

    override fun setExperimentMarker(marker: ExperimentMarker?) {
        experimentMarker = marker
    }

    /**
     * The frozen event is held back (it goes out once the experiment is settled); with a marker
     * set, each event's JSON gets "abTest": {"id", "group"}.
     */
    override fun richEventObjects(events: List<EventObject>): List<EventObject> {
        val frozenId = freezedEvent?.idKey
        val kept = events.filter { it.idKey != frozenId }
        val (id, group) = experimentMarker ?: return kept
        return kept.map {
            val json = JSONObject(it.eventJson)
                .put("abTest", JSONObject().put("id", id).put("group", group))
            EventObject(idKey = it.idKey, userId = it.userId, code = it.code, eventJson = json.toString())
        }
    }
}
