/*
 * Sets up the analytics SDK once per process and connects its public entry points to the logic
 * behind them. The holders (`analyticsProxy`, `peopleProxy`, `antiCheatLogic`, `messagingProxy`,
 * `analyticsObserver`, `abTestProxy`) are created as soon as `Core` is first touched. `initialize`
 * fills them in later from work queued on `QueueManager`. That queued block validates the key and
 * configuration, then builds storages, managers and one shared services object. It then builds the
 * A/B test logic if a remote config listener is given, followed by the event controller with its
 * callbacks. It applies the requested tracking status and only then attaches the new logic to the
 * holders.
 */
package com.eltenix.analytics.internal.core

import android.content.Context
import analytics.dispatch.AliveTimerTickAction
import analytics.dispatch.ClearedCardAction
import analytics.dispatch.CurrencyAccrualTimerTickAction
import analytics.dispatch.ElteNixEventController
import analytics.dispatch.DispatchBufferedEventsAction
import analytics.dispatch.EventSinkHolder
import analytics.dispatch.FilledCustomParamsAction
import analytics.dispatch.ReportSendAction
import analytics.dispatch.RequestTimerTickAction
import analytics.dispatch.RunIncomingBackgroundTimeAction
import analytics.dispatch.SdkConfigUpdateAction
import analytics.observer.AnalyticsObserver
import analytics.observer.ObserverListener
import analytics.people.PeopleLogic
import analytics.people.PeopleProxy
import analytics.push.PushEventRecorder
import analytics.push.QueuedPushListener
import abtest.AbTestConfigController
import abtest.AbTestLogicImpl
import abtest.AbTestConfigApi
import abtest.UserDataUpdater as BackendUserDataUpdateAction
import abtest.RemoteConfigReceiver as ConfigUpdateAction
import abtest.LevelChangedAction
import abtest.ActivationCheckRunner as OfferNoConnectionAction
import abtest.OffersReceivedCallback as OfferUpdateAction
import abtest.ExperimentLoadErrorHandler as OfferUserChangedAction
import abtest.PeopleCardChangedAction
import abtest.UserChangeHandler as UserChangedAction
import abtest.InactiveExperimentsCleaner as UsersIdsForDeleteAction
import app.version.ConfigHolder
import app.version.DeviceMetrics
import event.TrackingStatusEvent
import payment.verify.AntiCheatHolder
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.DTDTrackingStatus
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.AbTestManager
import com.eltenix.analytics.internal.managers.CoreManager
import com.eltenix.analytics.internal.managers.DeviceManager
import com.eltenix.analytics.internal.managers.EventController
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.migrator.Migration
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.ValidatorRules

object Core {

    /**
     * These holders are assigned only in `init`. `initialize` sets their inner references
     * (`eventSink`, `peopleLogic`, `antiCheatService`, `listener`) rather than replacing them, so
     * a holder obtained before initialization is the same one that gets wired.
     */
    internal var analyticsProxy: EventSinkHolder
    internal var peopleProxy: PeopleProxy
    internal var antiCheatLogic: AntiCheatHolder
    var messagingProxy: QueuedPushListener

    internal val analyticsObserver: AnalyticsObserver
    internal val abTestProxy: AbTestConfigApi

    /**
     * This single instance, built with fixed values, is handed to `ServicesFactory` along with
     * `abTestDefaultParamsCache` on every successful `initialize`.
     */
    internal val abTestInitialData: DeviceMetrics
    internal var abTestDefaultParamsCache: ConfigHolder

    /**
     * Set synchronously before any queued work, so a second call is rejected even while the first
     * setup is still pending. It is never reset, even when the key fails validation.
     */
    var isInitialized = false
    /**
     * Read inside the queued block when `DeviceManager` is built, so the value in effect when that
     * block runs is the one applied.
     */
    var coppaCompliant = false

    init {
        analyticsProxy = EventSinkHolder()
        peopleProxy = PeopleProxy()
        antiCheatLogic = AntiCheatHolder()
        messagingProxy = QueuedPushListener()
        analyticsObserver = AnalyticsObserver()
        abTestProxy = AbTestConfigController()
        abTestInitialData = DeviceMetrics(0.0, 10.0, false)
        abTestDefaultParamsCache = ConfigHolder()
        Logger.sdkVersion = "2.3.2"
    }


    /**
     * Returns immediately after queuing setup, so callers cannot rely on the SDK being usable when
     * this returns.
     */
    fun initialize(
        appKey: String,
        analyticsConfiguration: DTDAnalyticsConfiguration,
        context: Context,
        abConfigListener: DTDRemoteConfigListener? = null
    ) {
        if (isInitialized) {
            Logger.error("In the Initialize method an error has occurred: SDK is already initialized", null)
            return
        }
        isInitialized = true

        // Everything below runs on `QueueManager`'s incoming queue, in order with other work
        // placed there.
        QueueManager.runIncoming {
            // A configured level of `Unknown` leaves the logger's current level untouched.
            if (analyticsConfiguration.logLevel != DTDLogLevel.Unknown) {
                Logger.logLevel = analyticsConfiguration.logLevel
            }

            // Only the application context is passed on, so an Activity given as `context` is not
            // kept by the long-lived objects built below.
            val appCtx = context.applicationContext

            val key = ValidatorRules.validateInitializeKey(appKey)
            val validAnalyticsConfig = ValidatorRules.validateInitialize(analyticsConfiguration)

            // A null key skips the entire setup. The holders then get no logic, yet
            // `isInitialized` stays true.
            if (key != null) {
                // The storages from this one factory are shared by `DeviceManager`, `CoreManager`
                // and `Migration`.
                val coreFactory = CoreFactory(appCtx)
                val deviceManager = DeviceManager(
                    coreFactory.platform, coreFactory.identifiersStorage,
                    coreFactory.elteNixUuidStorage, coreFactory.toolsStorage,
                    coppaCompliant
                )
                val coreManager = CoreManager(
                    key, coreFactory.projectStorage,
                    coreFactory.userStorage
                )
                val migration = Migration(key, coreFactory, appCtx)
                val stateManager = StateManager(deviceManager, coreManager, validAnalyticsConfig.userId, migration)
                val abTestManager = AbTestManager()
                val eventController = EventController()
                // The same `services` object is shared by the A/B logic, the event controller,
                // `PeopleLogic`, `PushEventRecorder` and the anti-cheat holder.
                val services = ServicesFactory.getInstance(
                            stateManager, coreFactory,
                            abTestManager, eventController,
                            abTestInitialData, abTestDefaultParamsCache
                    )
                // Without a listener, `abTestProxy.init` is never called and no A/B test logic
                // exists.
                abConfigListener?.let {
                    val abTestLogic =
                        AbTestLogicImpl(
                            services,
                            eventController
                        )
                    abTestProxy.init(abTestLogic, coreFactory.lifeCycle)
                    abTestLogic.remoteConfigListener = abConfigListener
                    abTestLogic.userService.turnOnIdsRequest()
                    // All service callbacks are assigned before `prepareInitialState` and `start`
                    // run.
                    abTestLogic.abTestConfigService.configUpdate = ConfigUpdateAction(abTestLogic)
                    abTestLogic.abTestConfigService.onBackendUserDataUpdate = BackendUserDataUpdateAction(abTestLogic)
                    abTestLogic.abTestConfigService.offerUpdate = OfferUpdateAction(abTestLogic)
                    abTestLogic.abTestConfigService.offerNoConnection = OfferNoConnectionAction(abTestLogic)
                    abTestLogic.abTestConfigService.offerUserChanged = OfferUserChangedAction(abTestLogic)
                    abTestLogic.userService.levelIsChanged = LevelChangedAction(abTestLogic)
                    abTestLogic.userService.usersIdsForDelete = UsersIdsForDeleteAction(abTestLogic)
                    abTestLogic.peopleService.peopleCardIsChanged = PeopleCardChangedAction(abTestLogic)
                    abTestLogic.userService.userIsChanged = UserChangedAction(abTestLogic)
                    abTestLogic.abTestRemoteConfigService.prepareInitialState()
                    abTestLogic.start()

                    // A stored marker means an experiment was active before; a testing experiment
                    // that must not be cached is refused and the marker dropped.
                    val marker = abTestLogic.involvedExperimentsService.tryLoadExperimentMarker()
                    // With no stored marker, there is no experiment to resume, so the logic just
                    // waits for events.
                    if (marker == null) {
                        abTestLogic.listenForEvents()
                    } else {
                        val experimentId = marker.id
                        val needCacheTestingExperiment =
                            abTestLogic.involvedExperimentsService.isNeedCacheTestingExperiment()
                        // Example: a marker with id 7 whose experiment is a testing one, with
                        // caching not required, leads to 7 being marked refused, the marker
                        // cleared, and event listening. Every other marker, including a testing
                        // one when caching is required, is resumed through `onExperimentReceived`.
                        if (abTestLogic.involvedExperimentsService.isExperimentTesting(experimentId) &&
                            !needCacheTestingExperiment
                        ) {
                            abTestLogic.abTestRemoteConfigService.markAsRefused(listOf(experimentId))
                            abTestLogic.involvedExperimentsService.clearExperimentMarker()
                            abTestLogic.listenForEvents()
                        } else {
                            abTestLogic.onExperimentReceived(marker)
                        }
                    }
                }
                // Built after the A/B setup and fed the same `services`.
                val logic =
                    ElteNixEventController(services, appCtx)

                // Timer, buffer, config, report and people callbacks are attached before
                // `startSdk` is called below.
                logic.timerService.onAliveTimerTick = AliveTimerTickAction(logic)
                logic.timerService.onCurrencyAccrualTimerTick = CurrencyAccrualTimerTickAction(logic)
                logic.timerService.onRequestTimerTick = RequestTimerTickAction(logic)
                logic.timerService.onActivityTimerTick = RunIncomingBackgroundTimeAction(logic)
                logic.eventsService.onFullStackAction = DispatchBufferedEventsAction(logic)
                logic.analyticsConfigService.onSdkConfigUpdate = SdkConfigUpdateAction(logic)
                logic.reportService.onReportSendAction = ReportSendAction(logic)
                logic.peopleService.onClearedCard = ClearedCardAction(logic)
                logic.peopleService.onFilledCustomParams = FilledCustomParamsAction(logic)

                // The stored flag is compared with the requested status. Stored false with
                // `Enable` switches it on and queues a `TrackingStatusEvent(true)`. Stored true
                // with `Disable` empties events, reports, level resources and currency accruals,
                // stops the timers and switches it off. Every other pairing keeps the stored
                // value.
                val wantStatus = validAnalyticsConfig.trackingAvailability
                if (!logic.projectService.trackingAvailable && wantStatus == DTDTrackingStatus.Enable) {
                    logic.projectService.trackingAvailable = true
                    logic.eventsService.addEvent(TrackingStatusEvent(true))
                }
                // Cannot fire in the same run as the block above, because that block only sets the
                // flag to true when the requested status is `Enable`.
                if (logic.projectService.trackingAvailable && wantStatus == DTDTrackingStatus.Disable) {
                    logic.eventsService.removeAllEvents()
                    logic.reportService.removeAllReports()
                    logic.levelResourceService.removeAllResources()
                    logic.currencyAccrualService.removeAllResources()
                    logic.timerService.stopTimers()
                    logic.projectService.trackingAvailable = false
                }
                // The level is applied whether or not tracking ends up enabled.
                val curLevel = validAnalyticsConfig.currentLevel
                if (curLevel != null) {
                    logic.setLevel(curLevel)
                }
                if (logic.projectService.trackingAvailable) {
                    logic.startSdk()
                } else {
                    // With tracking off, the SDK is not started, and the false status goes out
                    // through `sendFlashEvent` instead of the events service.
                    logic.reportService.sendFlashEvent(TrackingStatusEvent(false))
                    Logger.info("SDK not active!\n\tTracking status is Disable!")
                }

                // The holders are connected only after the start decision, so calls routed through
                // them reach an already configured controller.
                analyticsProxy.eventSink = logic
                // The holder's lifecycle listener, not the controller, is registered with the app
                // lifecycle.
                coreFactory.lifeCycle.addLifeCycleListener(analyticsProxy.lifeCycleListener)
                analyticsObserver.logicBroadcaster = logic
                // Identifier updates from the controller are forwarded to `analyticsObserver`
                // through an `ObserverListener`.
                logic.setIdentifiersUpdateHandler(ObserverListener(analyticsObserver))
                val peopleLogic = PeopleLogic(services)
                peopleProxy.peopleLogic = peopleLogic
                antiCheatLogic.antiCheatService = services.antiCheatService
                val messagingLogic =
                    PushEventRecorder(
                        services,
                        appCtx
                    )
                messagingProxy.listener = messagingLogic
                // The observer is enabled and started as the final step, after its broadcaster was
                // set above.
                analyticsObserver.enabled = true
                analyticsObserver.start()
            }
        }

    }

}
