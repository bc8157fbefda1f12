package com.eltenix.analytics.internal.services.dalromex

import app.dalromex.ExperimentMarker
import com.eltenix.analytics.internal.domain.User

/**
 * The experiment group the active user is in. The offered (cached) marker is kept in memory; once
 * applied it is stored in the user's experiment state.
 */
internal interface IInvolvedExperimentsService {
    /**
     * The cached marker, else the active user's stored one (which is then cached).
     */
    fun tryLoadExperimentMarker(): ExperimentMarker?

    /**
     * Caches the offered marker; null drops the cache only.
     */
    fun cacheExperimentMarker(marker: ExperimentMarker?)

    fun getCacheExperimentMarker(): ExperimentMarker?

    /**
     * Drops the cached marker and the active user's stored one.
     */
    fun clearExperimentMarker()

    fun isMarkedExperimentFound(): Boolean

    fun isActiveExperimentStarted(): Boolean

    fun startActiveExperiment()

    fun stopActiveExperiment()

    /**
     * Stores the cached marker in the active user's state for its experiment.
     */
    fun activateExperimentMarker()

    fun isNeedCacheTestingExperiment(): Boolean

    fun isExperimentTesting(experimentId: Long): Boolean

    fun isUserHasInvolvedGroup(user: User): Boolean
}
