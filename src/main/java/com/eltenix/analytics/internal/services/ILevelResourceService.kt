package com.eltenix.analytics.internal.services

import app.economy.LevelResourceEntry
import com.eltenix.analytics.internal.domain.User
import event.Resources

/**
 * Sums the active user's spent, earned and bought resources for the current level.
 */
internal interface ILevelResourceService {
    fun addLevelResource(entry: LevelResourceEntry)

    fun getSpendResources(count: Long): Resources?

    fun getEarnedResources(count: Long): Resources?

    fun getBoughtResources(count: Long): Resources?

    fun removeResourcesForActiveUser()

    fun removeAllResources()

    fun removeInactiveUsers(users: List<User>)
}
