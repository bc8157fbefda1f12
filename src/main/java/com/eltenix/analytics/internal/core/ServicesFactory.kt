/*
 * Wires the SDK's services to the storages and backend of an ICoreFactory and to the shared state
 * manager, A/B manager, event controller and A/B settings. Services that depend on others read
 * those properties while being built, so asking for one can build several: the first read of
 * either config view builds configService, which in turn builds subscriptionService and
 * projectService if they were not built yet. Nothing here holds storage of its own; every storage
 * and the backend come from coreFactory, so two factories over the same coreFactory work on the
 * same data.
 */
package com.eltenix.analytics.internal.core

import app.version.ConfigHolder
import app.version.DeviceMetrics
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.services.ActivityService
import com.eltenix.analytics.internal.services.AntiCheatService
import com.eltenix.analytics.internal.services.ConfigService
import com.eltenix.analytics.internal.services.CurrencyAccrualService
import com.eltenix.analytics.internal.services.EventsService
import com.eltenix.analytics.internal.services.IAbTestConfigService
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IAnalyticsConfigService
import com.eltenix.analytics.internal.services.IAntiCheatService
import com.eltenix.analytics.internal.services.ICurrencyAccrualService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.ILevelResourceService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.ISubscriptionService
import com.eltenix.analytics.internal.services.ITimerService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.services.LevelResourceService
import com.eltenix.analytics.internal.services.PeopleService
import com.eltenix.analytics.internal.services.ProjectService
import com.eltenix.analytics.internal.services.ReportService
import com.eltenix.analytics.internal.services.SubscriptionService
import com.eltenix.analytics.internal.services.TimerService
import com.eltenix.analytics.internal.services.UserService
import com.eltenix.analytics.internal.services.dalromex.AbTestRemoteConfigService
import com.eltenix.analytics.internal.services.dalromex.IAbTestRemoteConfigService
import com.eltenix.analytics.internal.services.dalromex.IInvolvedExperimentsService
import com.eltenix.analytics.internal.services.dalromex.ISuitableExperimentsService
import com.eltenix.analytics.internal.services.dalromex.ITaskService
import com.eltenix.analytics.internal.services.dalromex.IUserConfigService
import com.eltenix.analytics.internal.services.dalromex.InvolvedExperimentsService
import com.eltenix.analytics.internal.services.dalromex.SuitableExperimentsService
import com.eltenix.analytics.internal.services.dalromex.TaskService
import com.eltenix.analytics.internal.services.dalromex.UserConfigService

/**
 * Builds every service on the storage of one CoreFactory, each once, on first read. One
 * ConfigService serves both the analytics and the A/B config.
 */
internal class ServicesFactory private constructor(
    private val stateManager: StateManager,
    private val coreFactory: ICoreFactory,
    private val abTestManager: IAbTestManager,
    private val eventController: IEventController,
    private val abTestInitialData: DeviceMetrics,
    private val abTestDefaultParamsCache: ConfigHolder
) : IServicesFactory {

    /**
     * The constructor is private, so this is the only way to build a factory; the arguments are
     * passed on unchanged.
     */
    companion object {
        /**
         * A new set of services for this state; Core builds it once per initialization.
         */
        fun getInstance(
            stateManager: StateManager,
            coreFactory: ICoreFactory,
            abTestManager: IAbTestManager,
            eventController: IEventController,
            abTestInitialData: DeviceMetrics,
            abTestDefaultParamsCache: ConfigHolder
        ): ServicesFactory = ServicesFactory(
            stateManager, coreFactory, abTestManager, eventController,
            abTestInitialData, abTestDefaultParamsCache
        )
    }

    /**
     * Private and typed as the concrete class so that one object can back both config interfaces
     * below; building it reads subscriptionService and projectService, building them too if
     * needed.
     */
    private val configService: ConfigService by lazy {
        ConfigService(
            stateManager, coreFactory.projectStorage, coreFactory.backend,
            subscriptionService, projectService, abTestManager
        )
    }

    /**
     * PeopleLogic reaches the card storage only through this service.
     */
    override val peopleService: IPeopleService by lazy {
        PeopleService(stateManager, coreFactory.peopleCardStorage)
    }

    /**
     * activityService and userService are both given coreFactory.userStorage; userService also
     * takes the tutorial mark storage.
     */
    override val activityService: IActivityService by lazy {
        ActivityService(stateManager, coreFactory.userStorage)
    }

    /**
     * A getter, not a lazy value: each read returns the one configService, so a config loaded
     * through one view is seen through the other.
     */
    override val analyticsConfigService: IAnalyticsConfigService
        get() = configService

    override val abTestConfigService: IAbTestConfigService
        get() = configService

    override val currencyAccrualService: ICurrencyAccrualService by lazy {
        CurrencyAccrualService(stateManager, coreFactory.currencyAccrualResourcesStorage)
    }

    /**
     * eventsService and reportService both get eventController and coreFactory.eventStorage; only
     * reportService also gets the report storage and the backend.
     */
    override val eventsService: IEventsService by lazy {
        EventsService(stateManager, coreFactory.eventStorage, eventController)
    }

    override val levelResourceService: ILevelResourceService by lazy {
        LevelResourceService(stateManager, coreFactory.levelResourceStorage)
    }

    /**
     * projectService shares coreFactory.projectStorage with configService and antiCheatService and
     * alone gets the payment mark storage.
     */
    override val projectService: IProjectService by lazy {
        ProjectService(stateManager, coreFactory.projectStorage, coreFactory.paymentMarkStorage)
    }

    override val userService: IUserService by lazy {
        UserService(stateManager, coreFactory.userStorage, coreFactory.tutorialMarkStorage)
    }

    /**
     * TimerService gets only the state manager and no storage.
     */
    override val timerService: ITimerService by lazy {
        TimerService(stateManager)
    }

    override val reportService: IReportService by lazy {
        ReportService(stateManager, eventController, coreFactory.reportStorage, coreFactory.eventStorage, coreFactory.backend)
    }

    override val subscriptionService: ISubscriptionService by lazy {
        SubscriptionService(stateManager, coreFactory.subscriptionRepository)
    }

    /**
     * antiCheatService and reportService are the services given the backend directly;
     * configService is too.
     */
    override val antiCheatService: IAntiCheatService by lazy {
        AntiCheatService(stateManager, coreFactory.projectStorage, coreFactory.backend)
    }

    /**
     * All four A/B services below get coreFactory.abTestExperimentsStorage and the state manager;
     * the remote config, suitable and involved experiment services also get the experiment state
     * storage.
     */
    override val abTestRemoteConfigService: IAbTestRemoteConfigService by lazy {
        AbTestRemoteConfigService(
            coreFactory.abTestStorage, coreFactory.abTestExperimentsStorage,
            coreFactory.abTestExperimentsStateStorage, stateManager
        )
    }

    override val suitableExperimentsService: ISuitableExperimentsService by lazy {
        SuitableExperimentsService(
            coreFactory.abTestExperimentsStorage, coreFactory.abTestExperimentsStateStorage,
            stateManager, abTestManager
        )
    }

    /** The config and activation waits, in seconds, come from abTestInitialData. */
    override val taskService: ITaskService by lazy {
        // The two waits are copied out as numbers when taskService is first built, so changing
        // width or height on abTestInitialData later does not reach an existing TaskService.
        TaskService(abTestInitialData.width, abTestInitialData.height)
    }

    /**
     * Receives the abTestInitialData object itself, not numbers copied out of it as TaskService
     * does.
     */
    override val involvedExperimentsService: IInvolvedExperimentsService by lazy {
        InvolvedExperimentsService(
            coreFactory.abTestExperimentsStorage, coreFactory.abTestExperimentsStateStorage,
            stateManager, abTestInitialData
        )
    }

    /**
     * Only userConfigService gets abTestDefaultParamsCache, the holder of the default parameters,
     * along with the A/B manager.
     */
    override val userConfigService: IUserConfigService by lazy {
        UserConfigService(coreFactory.abTestExperimentsStorage, stateManager, abTestManager, abTestDefaultParamsCache)
    }
}
