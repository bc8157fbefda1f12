package com.eltenix.analytics.internal.storage

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.event.query.ConditionOperator
import app.event.query.EventParamQueries
import app.event.query.EventValue
import app.event.query.SelectParameter
import app.event.query.SelectRecords
import app.event.query.fillContentValues
import com.eltenix.analytics.internal.logger.Logger

internal class SQLiteProvider(helper: SQLiteOpenHelper) : IDatabase {
    /**
     * Opened once at construction; every method below shares this writable handle.
     */
    private val database: SQLiteDatabase = helper.writableDatabase
    /**
     * Lazy, so the checker is only built when a select on events or reports fails.
     */
    private val checker = lazy { SQLiteChecker(database) }

    /**
     * Inserts a row into the database.
     *
     * @param tableName the table to insert the row into
     * @param values the values to insert into the table
     * @return the row ID of the newly inserted row, or `-1` if an error occurred
     */
    override fun insert(tableName: String, values: List<EventParam>): Long {
        val contentValues = ContentValues().fillContentValues(values)

        return database.insert(tableName, null, contentValues)
    }

    /**
     * Updates rows in the database.
     *
     * @param tableName the table to update the rows in
     * @param whereValues the set of EventParams for column names and values to match
     * @param updateValues the values to update
     * @return the number of rows affected
     */
    override fun update(tableName: String, whereValues: List<EventParam>, updateValues: List<EventParam>): Int {
        val args = ArrayList<String?>()
        val whereBuilder = StringBuilder()
        val contentValue = ContentValues().fillContentValues(updateValues)

        whereValues.forEach {
            EventParamQueries.appendSelection(it, whereBuilder, args, ConditionOperator.JEST_ONE)
        }

        // With no whereValues the clause is empty, and Android then updates every row in the
        // table.
        return database.update(tableName, contentValue, whereBuilder.toString(), args.toTypedArray())
    }

    /**
     * Selects the rows matching the given parameters, ordered by `_id`.
     *
     * @param tableName the table to select from
     * @param tableColumns the columns to select
     * @param selectParameters the selection criteria
     *
     * @return a list of SelectRecords, empty if the query failed
     */
    override fun select(tableName: String, tableColumns: List<SelectParameter>, selectParameters: List<EventParam>): List<SelectRecords> {
        val projection = Array(tableColumns.size) {
            tableColumns[it].columnName
        }

        // Arguments are added in the same order as the placeholders built below. Both follow
        // selectParameters.
        val selectionArgs = mutableListOf<String>()
        for (it in selectParameters) {
            when (it.value) {
                is EventValue.IntValue -> selectionArgs.add((it.value as EventValue.IntValue).value.toString())
                is EventValue.LongValue -> selectionArgs.add((it.value as EventValue.LongValue).value.toString())
                is EventValue.DoubleValue -> selectionArgs.add((it.value as EventValue.DoubleValue).value.toString())
                is EventValue.BooleanValue -> selectionArgs.add(if ((it.value as EventValue.BooleanValue).value) "1" else "0")
                is EventValue.StringValue -> selectionArgs.add((it.value as EventValue.StringValue).value)
                is EventValue.IntOrNullValue -> selectionArgs.add((it.value as EventValue.IntOrNullValue).value.toString())
                is EventValue.LongOrNullValue -> selectionArgs.add((it.value as EventValue.LongOrNullValue).value.toString())
                is EventValue.DoubleOrNullValue -> selectionArgs.add((it.value as EventValue.DoubleOrNullValue).value.toString())
                is EventValue.StringOrNullValue -> selectionArgs.add((it.value as EventValue.StringOrNullValue).value.toString())
            }
        }

        val selections = selectionArgs.toTypedArray()
        // A null selection makes the query return every row.
        val selectionStr = if (selectParameters.isEmpty()) null else
            buildString {
                selectParameters.forEach { param ->
                    if (isNotEmpty()) append(" and ")
                    // Each parameter becomes an equality test joined with "and". For example,
                    // params a and b give "a = ? and b = ?".
                    append(param.name + " = ?")
                }
            }
        val sortOrder = "_id"
        val response = mutableListOf<SelectRecords>()
        var cursor: Cursor? = null
        try {
            cursor = database.query(
                tableName,
                projection,
                selectionStr,
                selections,
                null,
                null,
                sortOrder,
            )
            while (cursor.moveToNext()) {
                val eventParams = EventParamQueries.readEventParams(cursor, tableColumns)
                response.add(SelectRecords(eventParams))
            }
        } catch (ex: RuntimeException) {
            // For events and reports the failure goes to the row checker instead of the log. Rows
            // read before the failure are still returned.
            if (tableName != "events" && tableName != "reports") {
                Logger.error("[Database Module] select err:", ex)
            } else {
                checker.value.checkRows(tableName)
            }
        } finally {
            // Closed on success and on failure, so no cursor is left open.
            cursor?.close()
        }
        return response
    }

    /**
     * Deletes rows from the database.
     *
     * @param tableName the table to delete from
     * @param whereValues the selection criteria; with more than one value the rows are matched by `_id`
     * @param removerPattern the operator of each condition
     * @return the number of rows deleted
     */
    override fun delete(tableName: String, whereValues: List<EventParam>, removerPattern: ConditionOperator): Int {
        val args = ArrayList<String?>()
        val whereClause = StringBuilder()

        whereValues.forEach {
            EventParamQueries.appendSelection(it, whereClause, args, removerPattern)
        }

        // With more than one value, the built conditions are dropped and the values are matched as
        // _id. This relies on appendCondition having added exactly one argument per value. For
        // example, three values give "_id IN (?, ?, ?)".
        if (whereValues.size > 1) {
            whereClause.clear()
            whereClause.append("_id IN (")
            for (it in 1 until whereValues.size) {
                whereClause.append("?, ")
            }
            whereClause.append("?)")
        }

        // An empty whereValues leaves the clause empty, which Android treats as deleting all rows.
        return database.delete(tableName, whereClause.toString(), args.toTypedArray())
    }

    /**
     * Delete by user.
     *
     * @param tableName the table to delete from
     * @param columnName the column to search by
     * @param whereValues the values of the column to delete
     * @return the number of rows deleted
     */
    override fun deleteByUser(tableName: String, columnName: String, whereValues: List<Long>): Int {
        val args = ArrayList<String>()
        val whereClause = StringBuilder()

        // One placeholder per value. For example, [5, 9] gives "columnName IN (?, ?)" with args
        // "5" and "9".
        whereClause.append("$columnName IN (")
        for (it in 1 until whereValues.size) {
            whereClause.append("?, ")
        }
        whereClause.append("?)")

        whereValues.forEach {
            args.add(it.toString())
        }

        return database.delete(tableName, whereClause.toString(), args.toTypedArray())
    }
}
