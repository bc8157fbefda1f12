package com.eltenix.analytics.internal.storage

import android.database.sqlite.SQLiteDatabase
import com.eltenix.analytics.internal.logger.Logger

/**
 * Mends a table that a select could not read: a row too large for a cursor window fails every
 * select of the whole table.
 */
internal class SQLiteChecker(private val database: SQLiteDatabase) {

    /**
     * Reads the rows one by one and deletes each one that cannot be read, so the next select
     * returns the rest.
     */
    fun checkRows(tableName: String) {
        val ids = mutableListOf<Long>()
        database.rawQuery("SELECT _id FROM $tableName", null).use { while (it.moveToNext()) ids.add(it.getLong(0)) }
        ids.forEach { id ->
            try {
                database.rawQuery("SELECT * FROM $tableName WHERE _id = ?", arrayOf(id.toString())).use { cursor ->
                    if (cursor.moveToFirst()) (0 until cursor.columnCount).forEach { cursor.getString(it) }
                }
            } catch (ex: RuntimeException) {
                Logger.error("[Database Module] unreadable row $id deleted from $tableName", ex)
                database.delete(tableName, "_id = ?", arrayOf(id.toString()))
            }
        }
    }
}
