/*
 * Runs the client side of an A/B experiment. It finds experiments that the audience and incoming
 * events match, holds back event reporting while an offer is awaited, maps the offer into the
 * user's remote config and activates it. start builds the first audience state and requests the
 * config. Events then reach checkSuitableExperiments through the event controller's provider,
 * which requests offers and starts the activation timer. onExperimentReceived and applyConfig
 * carry an offer through. cancelExperiments, resetState and stopActivity undo a pending one. Every
 * path sets and restores the same shared state: the event provider and the report-sending switch
 * on eventController.
 */
package abtest

import analytics.model.UserStats
import app.dalromex.AudienceState
import app.dalromex.ExperimentMarker
import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import people.PeopleEvent
import kotlin.math.floor

/**
 * The factory is only read while the object is built; the event controller is kept because every
 * path switches its provider and report sending.
 */
internal class AbTestLogicImpl(
    serviceFactory: IServicesFactory,
    val eventController: IEventController
) : AbTestLogic {

    /**
     * Each service is taken from the factory once, at construction, and that reference is used for
     * the object's whole lifetime.
     */
    val abTestConfigService = serviceFactory.abTestConfigService
    val abTestRemoteConfigService = serviceFactory.abTestRemoteConfigService
    val involvedExperimentsService = serviceFactory.involvedExperimentsService
    val suitableExperimentsService = serviceFactory.suitableExperimentsService
    val userConfigService = serviceFactory.userConfigService
    val taskService = serviceFactory.taskService
    val reportService = serviceFactory.reportService
    val userService = serviceFactory.userService
    val projectService = serviceFactory.projectService
    val peopleService = serviceFactory.peopleService

    /**
     * Every notification goes through a safe call, so with no listener set the callbacks are
     * simply skipped.
     */
    var remoteConfigListener: DTDRemoteConfigListener? = null

    /**
     * Set true by startActivity and false by stopActivity.
     */
    var inForeground = true
    /**
     * Set true only by the config hold-up timer in start, and never set back to false by this
     * class. Once true, checkSuitableExperiments and updateAudienceState return at once.
     */
    var timeExpired = false

    /**
     * Expired experiments are deleted before the audience state is built and the config is
     * requested. Passing null stats leaves every payment and lifetime field of that first state
     * unset.
     */
    fun start() {
        abTestRemoteConfigService.deleteExpiredExperiments()
        updateAudienceState(null)
        abTestConfigService.receiveABConfig()

        // When the config task reports a valid timeout, start returns without launching the
        // hold-up timer.
        if (taskService.configTask.isTimeoutValid())
            return

        // A hold-up time of zero or less launches no timer, so timeExpired stays false and
        // matching is never stopped on time.
        if (taskService.configTask.holdUpTime > 0) {
            taskService.configTask.launchTask {
                timeExpired = true
                remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Failure)
                Logger.debug("[A/B-Test Module] ABTestLogic is stopped, because a config timer is expired")
            }
        }
    }

    /**
     * After the first check, the installed lambda sends each later event through the same check.
     */
    fun listenForEvents() {
        //Проверить сразу не пришли ли уже события подходящие под эксперименты
        checkSuitableExperiments(null)

        eventController.setEventProvider { checkSuitableExperiments(it) }
    }

    /**
     * Runs in this order: stop sending, stop the config timer, start the activation timer, report
     * Success and onPrepareToChange, then map the config. If applyConfig does not stop the
     * activation timer first, its callback marks the loaded experiment processed and resets the
     * state.
     */
    fun onExperimentReceived(marker: ExperimentMarker) {
//        Не допускаем отправки каких-либо событий пока конфиг не применен
        eventController.stopReportSending()

//        Останавливаем таску получения конфигурации, теперь в фоновом режиме ждем
//        подтверждения активации нашего предложения (оффера)
        taskService.configTask.stopTask()
        taskService.activationTask.launchTask {
            val activeMarker = involvedExperimentsService.tryLoadExperimentMarker()
            if (activeMarker != null) {
                Logger.error("[A/B-Test Module] Involved experiment [${activeMarker.id}] was cancelled.\n\tReason: time is over")
                suitableExperimentsService.markAsProcessed(listOf(activeMarker.id))
            }
            else
                Logger.error("[A/B-Test Module] Init activation task error: involved experiment is loose")

            // The reset runs in both branches, so parameters, marker, handler and reporting are
            // restored even when no marker could be loaded.
            AbTestLogicImpl.resetState(this)
        }

//        Показываем, что конфиг получен Но временно еще не применен
        remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Success)
        remoteConfigListener?.onPrepareToChange()

        applyRemoteConfig(marker)
    }

    /**
     * The exception on the failure path is never thrown; it is only handed to the listener
     * together with the Failure result.
     */
    fun applyRemoteConfig(marker: ExperimentMarker) {
//        Конфиг уже получен и лежит в оперативной памяти теперь перемаппливаем его в пользовательский
        if (userConfigService.toRemoteConfigParameters(marker))
            remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Success)
        else {
//            конфиг не удается смаппить, поэтому эксперимент отбрасывается сразу на данном этапе
            val e = Exception("[A/B-Test Module] Involved experiment [${marker.id}] was cancelled.\n\tReason: remote configuration intersection error")
            // Cancelling comes before the Failure callback. By the time the listener hears of it,
            // the marker and parameters are cleared and reporting is running again.
            cancelExperiments(listOf(marker.id))

            remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, e)
        }
    }

    /**
     * Stops the activation timer first so its callback cannot run a second reset. It then marks
     * the ids processed, detaches the marker from events, clears parameters and marker, reinstalls
     * EventHandler and resumes reporting. An empty list still runs every reset step.
     */
    fun cancelExperiments(suitableExperiments: List<Long>) {
        taskService.activationTask.stopTask()

        suitableExperimentsService.markAsProcessed(suitableExperiments)
        eventController.setExperimentMarker(null)

        userConfigService.clearRemoteConfigParameters()
        involvedExperimentsService.clearExperimentMarker()

        eventController.setEventProvider(EventHandler(this))

        resumeReporting()
    }

    /**
     * The frozen event is dropped before sending restarts, then the buffer is flushed straight
     * away instead of waiting for the request timer.
     */
    fun resumeReporting() {
        eventController.clearFreezedEvent()
        eventController.startReportSending()

        reportService.sendBufferedEvents()
    }

    /**
     * The search runs whenever the two early returns pass, but its result is only acted on while
     * report sending is enabled. Example: sending is on and the search yields [5]. The event is
     * frozen, the buffer is flushed, sending stops, the provider is removed, [5] is queued, the
     * activation timer starts and offers are requested.
     */
    fun checkSuitableExperiments(event: EventObject?) {
        if (timeExpired)
            return

        if (involvedExperimentsService.isMarkedExperimentFound())
            return

        val suitableExperiments = suitableExperimentsService.searchSuitableExperiments(event)

        if (eventController.isReportSendingEnable()) {
            if (suitableExperiments.isEmpty())
                return

            Logger.info("[A/B-Test Module] Suitable experiment is found!")
            if (event != null) {
                // A null event, as from listenForEvents or the level and people-card actions,
                // freezes nothing.
                eventController.freezeEvent(event)
            }

            // Events buffered before the match are flushed while sending is still enabled.
            reportService.sendBufferedEvents()

//            заморозили экспы теперь ждем какой нам пришлют конфиг предложений
            eventController.stopReportSending()
            // With no provider, further events are not checked while the offer is awaited.
            // cancelExperiments, resetState or startActivity install one again.
            eventController.setEventProvider(null)

//            Добавляем в очередь на отправку экспы по которым подошли под условия
            suitableExperimentsService.addSuitableExperiments(suitableExperiments)

//            Если конфиг уже получен то дальше не ждем переходим в сразу к ожиданию назначения оффера от eltenix
            if (taskService.configTask.isTimeoutValid()) {
                // Only this branch reports onReceived here; otherwise the config timer from start
                // may still report Failure later.
                taskService.configTask.stopTask()
                remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Success)
            }

//            Показываем, что конфиг получен Но временно еще не применен
            remoteConfigListener?.onPrepareToChange()

//            Если оффер не назначен вовремя, эксперимент отбрасывается
            taskService.activationTask.launchTask {
                // If applyConfig has not stopped the timer when it fires, the loaded experiment is
                // marked processed before the shared reset.
                val activeMarker = involvedExperimentsService.tryLoadExperimentMarker()
                if (activeMarker != null) {
                    suitableExperimentsService.markAsProcessed(listOf(activeMarker.id))
                    Logger.warning("[A/B-Test Module] Involved experiment [${activeMarker.id}] was cancelled.\n\tReason: time is over")
                }

                AbTestLogicImpl.resetState(this@AbTestLogicImpl)
            }

//            Запрашиваем офферы по подходящим экспам
            abTestConfigService.receiveAbBackendOffers()
        }
    }

    /**
     * Builds the audience from user level, people parameters, screen size, device language and
     * country. Country is null when no user properties are available. All stats-derived fields
     * come straight from stats, so a null stats object leaves them null.
     */
    fun updateAudienceState(stats: UserStats?) {
        if (timeExpired)
            return

        val userLevel = userService.userLevel
        val people = peopleService.getParameters(true)
        val peopleEvent = PeopleEvent(userLevel, 0, people, null)
        val screenInches = projectService.deviceResolution.screenInches
        val deviceLocale = projectService.deviceConstants.language
        val country = abTestRemoteConfigService.getUserProperties()?.country

        val audienceState = AudienceState(screenInches, country, deviceLocale, null, userLevel, peopleEvent)

        audienceState.created = stats?.created
        audienceState.isNewUser = stats?.isNewUser
        audienceState.firstVersion = stats?.firstVersion
        audienceState.payingCapacity = stats?.payingCapacity
        audienceState.paymentsCount = stats?.paymentsCount
        audienceState.paymentsSum = stats?.paymentsSum
        audienceState.subscriptionPaymentsCount = stats?.subscriptionPaymentsCount
        audienceState.subscriptionPaymentsSum = stats?.subscriptionPaymentsSum
        audienceState.subscriptionStatus = stats?.subscriptionStatus
        audienceState.channel = stats?.channel
        audienceState.campaign = stats?.campaign

        // A null count counts as zero, so isPayingUser is only set true for at least one payment;
        // otherwise it keeps the value the constructor gave it.
        if ((stats?.paymentsCount ?: 0L) > 0)
            audienceState.isPayingUser = true

        val created = audienceState.created
        if (created != null) {
            // Lifetime is whole days since creation, rounded down. Example: created 36 hours ago
            // gives 129600000 / 86400000 = 1.5, stored as 1.
            audienceState.lifetime = floor((System.currentTimeMillis() - created) / (1000.0 * 3600 * 24)).toLong()
        }

        suitableExperimentsService.removeAudienceCheckMarks()

        suitableExperimentsService.updateActiveAudienceState(audienceState)
    }

    /**
     * The two guards make a second call a no-op. The first requires a cached marker, the second
     * refuses an already active experiment.
     */
    override fun applyConfig() {
        if (involvedExperimentsService.getCacheExperimentMarker() == null) {
            Logger.warning("[A/B-Test Module] Current user is not involved into the experiment")
            return
        }
        if (involvedExperimentsService.isActiveExperimentStarted()) {
            Logger.warning("[A/B-Test Module] Involved experiment is already active");
            return
        }

//        Останавливаем таску активации, так как оффер уже назначен
        taskService.activationTask.stopTask()

        // The timer is stopped before activation so its timeout cannot reset the experiment being
        // activated.
        involvedExperimentsService.startActiveExperiment()
        involvedExperimentsService.activateExperimentMarker()

//        Возвращаем ExperimentMarker чтобы прикреплять его к событиям
        val marker = involvedExperimentsService.tryLoadExperimentMarker()
        // The marker is loaded again after activation, so events carry the activated marker.
        eventController.setExperimentMarker(marker)

//        опять убираем обработчик событий для экспов по которым подошли параметры
        eventController.setEventProvider(null)
        resumeReporting()
    }

    override fun getConfig(): Map<String, Any> =
        userConfigService.getUserConfig()

    /**
     * Both lists are read before anything is cancelled, and the involved experiment wins. Example:
     * marker 7 with suitable [3, 4] cancels only [7].
     */
    override fun resetConfig() {
        val involvedExperiment = involvedExperimentsService.tryLoadExperimentMarker()
        val suitableExperiments = suitableExperimentsService.getSuitableExperiments()
        if (involvedExperiment != null) {
            cancelExperiments(listOf(involvedExperiment.id))
            Logger.warning("[A/B-Test Module] Involved experiment [${involvedExperiment.id}] canceled!")
        }
        else if (suitableExperiments.isNotEmpty()) {
            cancelExperiments((suitableExperiments))
            Logger.warning("[A/B-Test Module] Offer request aborted, suitable experiments [${suitableExperiments}] canceled!")
        }
        else
            Logger.warning("[A/B-Test Module] Unable to reset configuration, no suitable experiment found")
    }

    /**
     * The lambda provider is put back only when no marked experiment exists and no provider is
     * set. Coming back after stopActivity therefore resumes matching.
     */
    override fun startActivity() {
        inForeground = true

        if (involvedExperimentsService.isMarkedExperimentFound())
            return

        if (eventController.getEventProvider() == null)
//            устанавливаем обработчик событий для поиска подходящих экспов
            eventController.setEventProvider { checkSuitableExperiments(it) }
    }

    /**
     * A valid activation timeout means an offer is pending; going to background abandons it and
     * marks every suitable experiment processed. The provider is removed in every case.
     */
    override fun stopActivity() {
        inForeground = false

        if (taskService.activationTask.isTimeoutValid()) {
            taskService.activationTask.stopTask()

            resumeReporting()
            userConfigService.clearRemoteConfigParameters()
            suitableExperimentsService.markAsProcessed(suitableExperimentsService.getSuitableExperiments())
            // The Failure callback is sent only when no experiment marker is cached.
            if (involvedExperimentsService.getCacheExperimentMarker() == null) {
                remoteConfigListener?.onChanged(
                    DTDRemoteConfigChangeResult.Failure,
                    Exception("[A/B-Test Module] Offer refused, because application enter background")
                )
            }

            involvedExperimentsService.clearExperimentMarker()
        }

        eventController.setEventProvider(null)
    }

    companion object {
        /**
         * Used by both activation-timer callbacks. Unlike cancelExperiments, it does not stop the
         * activation task, mark ids processed or detach the marker from events.
         */
        fun resetState(logic: AbTestLogicImpl) {
            logic.userConfigService.clearRemoteConfigParameters()
            logic.involvedExperimentsService.clearExperimentMarker()
            logic.eventController.setEventProvider(EventHandler(logic))
            logic.resumeReporting()
        }
    }
}
