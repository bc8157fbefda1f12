package com.eltenix.analytics.internal.storage

import app.economy.CurrencyAccrualEvent
import app.economy.LevelResourceEntry
import app.event.query.EventValue
import com.eltenix.analytics.internal.domain.IDeleteByUserId

/**
 * Repository for the levelResource and currencyAccrualResources tables.
 */
class ResourceRepository(private val table: String, private val db: IDatabase) : Repository(table, db), IResourceRepository {

    /**
     * Any table name other than levelResource is read with the currency accrual columns.
     */
    private val columns = if (table == "levelResource") LevelResourceEntry.columns.columns() else CurrencyAccrualEvent.columns.columns()

    override fun deleteByUserId(userIds: List<Long>): Int {
        // Cached models are pruned as well as table rows. Each cached model must implement
        // IDeleteByUserId for this cast to hold.
        cache.removeAll { (it as IDeleteByUserId).userId in userIds }
        return db.deleteByUser(table, "userId", userIds)
    }

    override fun sumAmounts(userId: Long, type: Long): Map<String, Map<String, Long>> {
        val sums = linkedMapOf<String, MutableMap<String, Long>>()
        // Rows are filtered in memory after getAll, comparing userId and type as LongValue. For
        // example, two rows with source shop, name gold and amounts 5 and 7 give {shop={gold=12}}.
        getAll(columns).map { it.toList() }.filter {
            it.containsName("userId")?.value == EventValue.LongValue(userId) && it.containsName("type")?.value == EventValue.LongValue(type)
        }.forEach { row ->
            val source = (row.containsName("source")?.value as EventValue.StringValue?)?.value ?: ""
            val name = (row.containsName("name")!!.value as EventValue.StringValue).value
            val group = sums.getOrPut(source) { linkedMapOf() }
            group[name] = (group[name] ?: 0L) + (row.containsName("amount")!!.value as EventValue.LongValue).value
        }
        return sums
    }
}
