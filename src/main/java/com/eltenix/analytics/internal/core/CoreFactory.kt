/*
 * Builds the SDK's core dependencies on demand from one Context: fifteen IRepository stores and
 * two IResourceRepository stores, plus a platform wrapper, a lifecycle repository and a network
 * backend. All seventeen stores are constructed over the single `database` property, so they share
 * one SQLiteProvider and differ only in the table name they are given. Each property is created on
 * its first read and then reused for the life of the factory instance.
 */
package com.eltenix.analytics.internal.core

import android.app.Application
import android.content.Context
import app.event.query.DatabaseHelper
import analytics.model.BackendDispatcher
import com.eltenix.analytics.internal.backend.Backend
import com.eltenix.analytics.internal.backend.IBackend
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.lifecycle.LifecycleRepository
import com.eltenix.analytics.internal.network.Network
import com.eltenix.analytics.internal.platform.IPlatform
import com.eltenix.analytics.internal.platform.Platform
import com.eltenix.analytics.internal.storage.IDatabase
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.IResourceRepository
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.analytics.internal.storage.ResourceRepository
import com.eltenix.analytics.internal.storage.SQLiteProvider
import parser.ExperimentParameterParser
import request.RequestEncoder
import kotlin.LazyThreadSafetyMode

/**
 * The context is kept for the whole factory lifetime because the lazy initializers read it only
 * when a property is first accessed, which may be long after construction.
 */
internal class CoreFactory(val context: Context) : ICoreFactory {
    /**
     * PUBLICATION mode lets two threads that race on first access both run the initializer, but
     * every caller then gets the first value stored, so one Repository instance is kept per
     * property.
     */
    override val projectStorage: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // The string is the name each Repository is bound to; each of the seventeen stores in this
        // class uses a different one.
        Repository("projects", database)
    }

    override val userStorage: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Repository("users", database)
    }

    override val identifiersStorage: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Repository("deviceIdentifiers", database)
    }

    override val elteNixUuidStorage: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Repository("elteNixUuid", database)
    }

    override val paymentMarkStorage: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Repository("paymentMarks", database)
    }

    override val tutorialMarkStorage: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Repository("tutorialMarkEntry", database)
    }

    override val eventStorage: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Repository("events", database)
    }

    /**
     * Level and currency accrual data go through ResourceRepository, a separate type from the
     * plain Repository used by the other stores, though they share the same database.
     */
    override val levelResourceStorage: IResourceRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ResourceRepository("levelResource", database)
    }

    override val currencyAccrualResourcesStorage: IResourceRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ResourceRepository("currencyAccrualResources", database)
    }

    override val peopleCardStorage: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Repository("peopleCards", database)
    }

    override val reportStorage: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Repository("reports", database)
    }

    override val messagingCategoryStorage: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Repository("messagingCategory", database)
    }

    override val toolsStorage: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Repository("sdkTools", database)
    }

    override val subscriptionRepository: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Repository("subscriptions", database)
    }

    override val abTestStorage: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Repository("abTestProject", database)
    }

    override val abTestExperimentsStorage: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Repository("abTestExperiments", database)
    }

    override val abTestExperimentsStateStorage: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Repository("abTestExperimentsState", database)
    }

    /**
     * Platform receives the context exactly as passed in, whereas the lifecycle repository below
     * uses the application context.
     */
    override val platform: IPlatform by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Platform(context)
    }

    override val lifeCycle: ILifecycleRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // The cast throws ClassCastException if applicationContext is not an Application, and that
        // happens on first read of lifeCycle, not at construction.
        LifecycleRepository(context.applicationContext as Application)
    }

    override val backend: IBackend by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Each backend gets its own freshly built dispatcher chain of Network, RequestEncoder and
        // ExperimentParameterParser, none of which depend on the context.
        Backend(BackendDispatcher(Network(), RequestEncoder(), ExperimentParameterParser()))
    }

    /**
     * Declared after the stores that use it; this still works because the repository initializers
     * run only on first access, after the constructor has set up this delegate. Under PUBLICATION
     * a race can build more than one SQLiteProvider, but only the first stored one is handed to
     * repositories.
     */
    private val database: IDatabase by lazy(LazyThreadSafetyMode.PUBLICATION) {
        SQLiteProvider(DatabaseHelper(context))
    }
}
