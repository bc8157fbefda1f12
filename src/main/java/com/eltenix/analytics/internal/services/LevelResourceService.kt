package com.eltenix.analytics.internal.services

import app.economy.LevelResourceEntry
import app.economy.ResourceType
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IResourceRepository
import event.Resources

/**
 * Keeps the active user's spent, earned and bought amounts of the current level; a level up
 * reads their sums and then removes them.
 */
internal class LevelResourceService(
    private val stateManager: IStateManager,
    private val repository: IResourceRepository
) : ILevelResourceService {

    override fun addLevelResource(entry: LevelResourceEntry) {
        // Callers pass -1 for the user: the entry belongs to the active user.
        entry.userId = stateManager.activeUser.idKey
        repository.insert(entry)
    }

    override fun getSpendResources(count: Long): Resources? = sum(ResourceType.Spent, count)

    override fun getEarnedResources(count: Long): Resources? = sum(ResourceType.Earned, count)

    override fun getBoughtResources(count: Long): Resources? = sum(ResourceType.Bought, count)

    override fun removeResourcesForActiveUser() {
        repository.deleteByUserId(listOf(stateManager.activeUser.idKey))
    }

    override fun removeAllResources() {
        repository.deleteAll()
    }

    override fun removeInactiveUsers(users: List<User>) {
        if (users.isNotEmpty()) repository.deleteByUserId(users.map { it.idKey })
    }

    /**
     * The sum per currency name, keeping the first count names; null when nothing is stored.
     */
    private fun sum(type: ResourceType, count: Long): Resources? {
        // Level rows have no source, so all of them are in one group.
        val amounts = repository.sumAmounts(stateManager.activeUser.idKey, type.value).values.firstOrNull()
        if (amounts.isNullOrEmpty()) return null
        return Resources(amounts.entries.take(count.toInt()).associate { it.key to it.value })
    }
}
