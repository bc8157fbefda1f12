package com.eltenix.analytics.internal.storage

/**
 * A repository of resource rows (userId, type, name, amount and, for currency accruals, source).
 */
interface IResourceRepository : IRepository {
    /**
     * Deletes every row of these users from the table and the cache; returns the rows deleted.
     */
    fun deleteByUserId(userIds: List<Long>): Int

    /**
     * Sums amount per name over the rows of [userId] with this [type], grouped by source (rows
     * without a source column fall under ""). Groups and names keep the order of first insert.
     */
    fun sumAmounts(userId: Long, type: Long): Map<String, Map<String, Long>>
}
