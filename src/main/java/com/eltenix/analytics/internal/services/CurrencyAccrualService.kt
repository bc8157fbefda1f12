/*
 * Stores currency accrual rows in the resource repository under the active user's idKey and reads
 * them back in two ways. Earned and bought amounts come from repository sums grouped by source for
 * one accrual type, while the latest timestamp and the presence check filter the raw rows of one
 * user. Reads of earned or bought amounts use the active user when given null. Removal works on
 * one user, on a list of users, or on every row.
 */
package com.eltenix.analytics.internal.services

import app.economy.CurrencyAccrualEvent
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IResourceRepository
import event.Resources

/**
 * Keeps currency accruals per user until they are sent as one resources event, summed per source
 * and currency.
 */
internal class CurrencyAccrualService(
    private val stateManager: IStateManager,
    private val repository: IResourceRepository
) : ICurrencyAccrualService {

    override fun addCurrencyAccrual(event: CurrencyAccrualEvent) {
        // Callers pass -1 for the user: the accrual belongs to the active user.
        event.userId = stateManager.activeUser.idKey
        repository.insert(event)
    }

    override fun getEarnedResources(count: Long, user: User?): Map<String, Resources>? =
        bySource(DTDAccrualType.Earned, count, user ?: stateManager.activeUser)

    override fun getBoughtResources(count: Long, user: User?): Map<String, Resources>? =
        bySource(DTDAccrualType.Bought, count, user ?: stateManager.activeUser)

    /**
     * Goes through accruals, which filters all stored rows to this user, then takes the largest
     * timestamp; maxOfOrNull gives null when the user has no rows.
     */
    override fun getLastCreatedTime(user: User): Long? = accruals(user).maxOfOrNull { it.timestamp }

    override fun isContainsCurrencyAccrual(): Boolean = accruals(stateManager.activeUser).isNotEmpty()

    override fun removeResources(user: User) {
        repository.deleteByUserId(listOf(user.idKey))
    }

    override fun removeResourcesForActiveUser() {
        removeResources(stateManager.activeUser)
    }

    override fun removeAllResources() {
        repository.deleteAll()
    }

    override fun removeInactiveUsers(users: List<User>) {
        // An empty list returns early, so deleteByUserId is never called with an empty id list.
        if (users.isNotEmpty()) repository.deleteByUserId(users.map { it.idKey })
    }

    private fun accruals(user: User): List<CurrencyAccrualEvent> =
        repository.getAll(CurrencyAccrualEvent.columns.columns())
            .map { it as CurrencyAccrualEvent }
            .filter { it.userId == user.idKey }

    /**
     * The sums of each source, each with at most count currencies; null when nothing is stored.
     */
    private fun bySource(type: DTDAccrualType, count: Long, user: User): Map<String, Resources>? {
        // sums maps each source key to that source's per-currency amounts for this user and
        // accrual type.
        val sums = repository.sumAmounts(user.idKey, type.value)
        if (sums.isEmpty()) return null
        // Each source keeps only its first count currency entries in the map's iteration order:
        // with count 2 and a source holding gold, gems and coins, only the first two entries are
        // kept.
        return sums.mapValues { (_, amounts) ->
            Resources(amounts.entries.take(count.toInt()).associate { it.key to it.value })
        }
    }
}
