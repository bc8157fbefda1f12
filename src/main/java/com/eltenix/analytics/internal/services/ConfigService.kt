package com.eltenix.analytics.internal.services

import analytics.model.OffersNoConnection
import analytics.model.OffersPayload
import analytics.model.SuitableExperiment
import analytics.model.SummaryBackendData
import analytics.model.UserDataDoNotRetry
import analytics.model.UserStats
import app.dalromex.SuitableExperimentSet
import app.event.query.EventValue
import app.servicetasks.BackendIdentifiersTask
import app.servicetasks.QueueAbConfigTask
import app.servicetasks.QueueUserBackendIdsTask
import app.servicetasks.ResetConfigPendingTask
import app.servicetasks.RetryGetOfferTask
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ConfigNoConnection
import com.eltenix.analytics.internal.backend.IBackend
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import model.AbTestConfigNoConnection
import model.RemoteConfig
import java.util.Timer
import kotlin.concurrent.timerTask

/**
 * Asks the backend for the SDK config, the user's backend ids and data, the A/B config and the
 * offers. Requests go out on the config queue; their answers are handled on the incoming queue,
 * where the state they change lives. An answer lost for want of a connection is asked again later.
 */
internal class ConfigService(
    private val stateManager: IStateManager,
    private val projectRepository: IRepository,
    private val backend: IBackend,
    private val subscriptionService: ISubscriptionService,
    private val projectService: IProjectService,
    private val abTestManager: IAbTestManager
) : IAnalyticsConfigService, IAbTestConfigService {

    override var onIdentifiersUpdate: ((Long?) -> Unit)? = null
    override var onSdkConfigUpdate: (() -> Unit)? = null
    override var configUpdate: ((RemoteConfig) -> Unit)? = null
    override var onBackendUserDataUpdate: ((UserStats) -> Unit)? = null
    override var offerUpdate: ((List<SuitableExperiment>, SuitableExperimentSet) -> Unit)? = null
    override var offerNoConnection: (() -> Unit)? = null
    override var offerUserChanged: ((Exception) -> Unit)? = null

    /** Set while a config request is on its way, so that a second call sends no second request. */
    internal var configPending = false

    /** The backend ids requests made since the last answer; the backend is told the number. */
    private var backendIdsAttempt = 0L

    /** One daemon thread for the delayed retries. */
    private val retryTimer = Timer(true)

    override fun receiveAnalyticsConfig() {
        if (configPending) return
        configPending = true
        val project = stateManager.activeProject
        val identifiers = stateManager.getIdentifiers(stateManager.activeUser)
        val versions = stateManager.version
        QueueManager.runConfigQueue {
            val config = backend.requestConfig(project.applicationKey, identifiers, versions)
            QueueManager.runIncoming {
                when (config) {
                    is ConfigEntry -> applyConfig(project, config)
                    ConfigNoConnection -> retryLater(ReceiveConfigQueueAction(this))
                    else -> Logger.error("The SDK config was not received: ${config.javaClass.simpleName}")
                }
            }
            QueueManager.runIncoming(ResetConfigPendingTask(this))
        }
    }

    /**
     * The config is stored with the project (so that it holds after a restart), the validator
     * takes its limits and exclusions, and onSdkConfigUpdate is told.
     */
    private fun applyConfig(project: Project, config: ConfigEntry) {
        if (subscriptionService.isHistoryNeedReset(config)) {
            subscriptionService.resetHistoryMark()
        }
        project.configuration = config
        projectRepository.update(listOf(EventParam("applicationKey", EventValue.StringValue(project.applicationKey))), project)
        projectService.updateValidator()
        Logger.info("The SDK config is received")
        onSdkConfigUpdate?.invoke()
    }

    override fun receiveUserBackendIds() {
        val user = stateManager.activeUser
        QueueManager.runConfigQueue(
            BackendIdentifiersTask(
                this, user.sessionId ?: 0L, user.userId ?: "",
                stateManager.getIdentifiers(user), System.currentTimeMillis()
            )
        )
    }

    /**
     * Runs on the config queue. The answer is used only while the user it was asked for is still
     * the active one.
     */
    internal fun getBackendIdentifiers(sessionId: Long, userKey: String, identifiers: Identifiers, timestamp: Long) {
        val result = backend.requestBackendUserData(stateManager.activeProject.applicationKey, ++backendIdsAttempt, identifiers)
        QueueManager.runIncoming {
            if ((stateManager.activeUser.userId ?: "") != userKey) {
                Logger.debug("The backend ids asked at $timestamp in session $sessionId belong to another user")
                return@runIncoming
            }
            when (result) {
                is SummaryBackendData -> {
                    backendIdsAttempt = 0
                    val ids = result.userIdentifications
                    stateManager.updateDeviceIdentifiers(ids.eltenixId, ids.crossPlatformEltenixId, ids.eltenixIdTimestamp)
                    onIdentifiersUpdate?.invoke(ids.eltenixId)
                    onBackendUserDataUpdate?.invoke(result.userData)
                }
                UserDataDoNotRetry -> {
                    backendIdsAttempt = 0
                    Logger.warning("The backend refused to identify the user")
                }
                else -> retryLater(QueueUserBackendIdsTask(this))
            }
        }
    }

    override fun resetUserBackendIds() {
        backendIdsAttempt = 0
        stateManager.updateDeviceIdentifiers(null, null, null)
    }

    override fun receiveABConfig() {
        val project = stateManager.activeProject
        val identifiers = stateManager.getIdentifiers(stateManager.activeUser)
        val versions = stateManager.version
        QueueManager.runConfigQueue {
            val config = backend.requestAbTestConfig(project.applicationKey, identifiers, versions)
            QueueManager.runIncoming {
                when (config) {
                    is RemoteConfig -> configUpdate?.invoke(config)
                    AbTestConfigNoConnection -> retryLater(QueueAbConfigTask(this))
                    else -> Logger.error("[A/B-Test Module] The A/B config was not received")
                }
            }
        }
    }

    /**
     * Asks for the offers of the experiments waiting in the A/B manager.
     */
    override fun receiveAbBackendOffers() {
        val project = stateManager.activeProject
        val user = stateManager.activeUser
        val identifiers = stateManager.getIdentifiers(user)
        val experiments = SuitableExperimentSet(abTestManager.suitableExperiments.toMutableList())
        QueueManager.runConfigQueue {
            val payload = backend.requestAbTestOffer(project.applicationKey, identifiers, experiments)
            QueueManager.runIncoming {
                if (stateManager.activeUser.idKey != user.idKey) {
                    offerUserChanged?.invoke(Exception("[A/B-Test Module] The user changed while the offer was requested"))
                    return@runIncoming
                }
                when (payload) {
                    is OffersPayload -> offerUpdate?.invoke(payload.offers, experiments)
                    OffersNoConnection -> retryLater(RetryGetOfferTask(this), OFFER_RETRY_DELAY)
                    else -> offerUserChanged?.invoke(Exception("[A/B-Test Module] The offer request failed"))
                }
            }
        }
    }

    /**
     * Hands the lost offer to offerNoConnection, which asks again while the activation wait runs.
     */
    internal fun retryGetOffer() {
        QueueManager.runIncoming { offerNoConnection?.invoke() }
    }

    /**
     * Runs the step after the delay, by default the config's time between requests.
     */
    private fun retryLater(step: () -> Unit, delay: Long = stateManager.activeProject.configuration.timeForRequest) {
        retryTimer.schedule(timerTask { step() }, delay)
    }

    private companion object {
        const val OFFER_RETRY_DELAY = 1000L
    }
}
