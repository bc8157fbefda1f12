package com.eltenix.analytics.internal.services

import app.economy.CurrencyAccrualEvent
import com.eltenix.analytics.internal.domain.User
import event.Resources

/**
 * Keeps currency accruals until they are sent as one resources event. A null user means the
 * active user.
 */
internal interface ICurrencyAccrualService {
    fun addCurrencyAccrual(event: CurrencyAccrualEvent)

    /** Earned amounts keyed by source, each with at most count currencies. */
    fun getEarnedResources(count: Long, user: User?): Map<String, Resources>?

    /** Bought amounts keyed by source, each with at most count currencies. */
    fun getBoughtResources(count: Long, user: User?): Map<String, Resources>?

    /** The time of the user's latest stored accrual, or null when none is stored. */
    fun getLastCreatedTime(user: User): Long?

    /** Whether the active user has stored accruals. */
    fun isContainsCurrencyAccrual(): Boolean

    fun removeResources(user: User)

    fun removeResourcesForActiveUser()

    fun removeAllResources()

    fun removeInactiveUsers(users: List<User>)
}
