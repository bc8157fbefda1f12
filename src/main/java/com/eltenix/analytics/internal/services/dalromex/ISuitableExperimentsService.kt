package com.eltenix.analytics.internal.services.dalromex

import app.dalromex.AudienceState
import com.eltenix.analytics.internal.domain.EventObject

/**
 * Picks the stored experiments whose conditions the active user and an event meet, and keeps the
 * ids that wait for an offer.
 */
internal interface ISuitableExperimentsService {
    var audienceState: AudienceState?

    fun updateActiveAudienceState(audienceState: AudienceState)

    fun removeAudienceCheckMarks()

    fun searchSuitableExperiments(event: EventObject?): List<Long>

    fun addSuitableExperiments(suitableExperiments: List<Long>)

    fun getSuitableExperiments(): List<Long>

    fun markAsProcessed(experimentIds: List<Long>)

    fun clearTemporaryProcessedExperiments()
}
