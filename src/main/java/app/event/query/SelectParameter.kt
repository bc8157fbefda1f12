/*
 * Pairs a column name with the ColumnType to read it as.
 */
package app.event.query

data class SelectParameter(val columnName: String, val columnType: ColumnType)
