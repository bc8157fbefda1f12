/*
 * Declares the set of core dependencies, namely per-table storage, platform access, lifecycle
 * tracking and the backend, that CoreFactory supplies lazily from a Context.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.backend.IBackend
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.platform.IPlatform
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.IResourceRepository

/**
 * Every member is a read-only val, so callers can only obtain dependencies, never replace them.
 */
internal interface ICoreFactory {
    val projectStorage: IRepository

    val userStorage: IRepository

    val identifiersStorage: IRepository

    val elteNixUuidStorage: IRepository

    val paymentMarkStorage: IRepository

    val tutorialMarkStorage: IRepository

    /**
     * These two stores are typed as IResourceRepository rather than IRepository, so they expose a
     * different contract from the other storage members.
     */
    val levelResourceStorage: IResourceRepository

    val currencyAccrualResourcesStorage: IResourceRepository

    val peopleCardStorage: IRepository

    val eventStorage: IRepository

    val reportStorage: IRepository

    val messagingCategoryStorage: IRepository

    val toolsStorage: IRepository

    val subscriptionRepository: IRepository

    val abTestStorage: IRepository

    val abTestExperimentsStorage: IRepository

    val abTestExperimentsStateStorage: IRepository

    val platform: IPlatform

    val lifeCycle: ILifecycleRepository

    val backend: IBackend
}
