/*
 * Column type marker for int values, one ColumnType singleton.
 */
package app.event.query

object IntType : ColumnType()
