package com.eltenix.analytics.internal.services

import analytics.model.SuitableExperiment
import analytics.model.UserStats
import app.dalromex.SuitableExperimentSet
import model.RemoteConfig

/**
 * Requests the A/B config and the offers for suitable experiments; the answers go to the
 * callbacks.
 */
internal interface IAbTestConfigService {
    var configUpdate: ((RemoteConfig) -> Unit)?

    var onBackendUserDataUpdate: ((UserStats) -> Unit)?

    /** Called with the offered experiments and the set they were asked for. */
    var offerUpdate: ((List<SuitableExperiment>, SuitableExperimentSet) -> Unit)?

    /** Called when the offer could not be fetched for want of a connection. */
    var offerNoConnection: (() -> Unit)?

    /** Called when the offer is lost: an error answer, or the user changed meanwhile. */
    var offerUserChanged: ((Exception) -> Unit)?

    fun receiveABConfig()

    fun receiveAbBackendOffers()
}
