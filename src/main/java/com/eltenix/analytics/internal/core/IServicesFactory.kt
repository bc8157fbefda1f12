/*
 * Declares the service layer as read-only properties: general SDK services for people, activity,
 * configuration, events, projects, users, timers, reports, subscriptions and anti-cheat, followed
 * by a group of experiment-related services drawn from the dalromex subpackage. Callers reach
 * every service through this one interface rather than constructing them, and each member's type
 * is an interface, so the concrete classes stay hidden behind it.
 */
package com.eltenix.analytics.internal.core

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
import com.eltenix.analytics.internal.services.dalromex.IAbTestRemoteConfigService
import com.eltenix.analytics.internal.services.dalromex.IInvolvedExperimentsService
import com.eltenix.analytics.internal.services.dalromex.ISuitableExperimentsService
import com.eltenix.analytics.internal.services.dalromex.ITaskService
import com.eltenix.analytics.internal.services.dalromex.IUserConfigService

/**
 * Only the contract is declared here; nothing in it fixes whether a member is created eagerly,
 * lazily or anew on each read.
 */
internal interface IServicesFactory {
    /**
     * Each property exposes a single interface type, so callers depend on the service contract and
     * not on any implementation.
     */
    val peopleService: IPeopleService

    val activityService: IActivityService

    val analyticsConfigService: IAnalyticsConfigService

    val abTestConfigService: IAbTestConfigService

    val currencyAccrualService: ICurrencyAccrualService

    val eventsService: IEventsService

    val levelResourceService: ILevelResourceService

    val projectService: IProjectService

    val userService: IUserService

    val timerService: ITimerService

    val reportService: IReportService

    val subscriptionService: ISubscriptionService

    /**
     * The last member of the general services group; everything after it is typed from the
     * dalromex package.
     */
    val antiCheatService: IAntiCheatService

    /**
     * The A/B test services from here down are typed against the dalromex package, while
     * abTestConfigService above comes from the general services package.
     */
    val abTestRemoteConfigService: IAbTestRemoteConfigService

    /**
     * Suitable and involved experiments are exposed as two separate services with their own
     * interfaces, ISuitableExperimentsService and IInvolvedExperimentsService.
     */
    val suitableExperimentsService: ISuitableExperimentsService

    val taskService: ITaskService

    val involvedExperimentsService: IInvolvedExperimentsService

    /**
     * The user configuration service belongs to the dalromex group, apart from the general
     * IUserService declared above.
     */
    val userConfigService: IUserConfigService
}
