/*
 * Column type marker for boolean values, one ColumnType singleton.
 */
package app.event.query

object BoolType : ColumnType()
