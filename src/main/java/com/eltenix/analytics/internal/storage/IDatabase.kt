/*
 * Row operations addressed by table name, with column values and conditions passed as EventParam
 * lists.
 */
package com.eltenix.analytics.internal.storage

import app.event.query.ConditionOperator
import app.event.query.SelectParameter
import app.event.query.SelectRecords

/**
 * Row access by table name; see [SQLiteProvider].
 */
interface IDatabase {
    fun insert(tableName: String, values: List<EventParam>): Long

    fun update(tableName: String, whereValues: List<EventParam>, updateValues: List<EventParam>): Int

    fun select(tableName: String, tableColumns: List<SelectParameter>, selectParameters: List<EventParam>): List<SelectRecords>

    fun delete(tableName: String, whereValues: List<EventParam>, removerPattern: ConditionOperator): Int

    /**
     * Deletes the rows whose columnName holds one of the given ids and returns their count, which
     * ResourceRepository.deleteByUserId passes on unchanged.
     */
    fun deleteByUser(tableName: String, columnName: String, whereValues: List<Long>): Int
}
