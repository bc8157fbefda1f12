/*
 * Column type marker for long values, one ColumnType singleton.
 */
package app.event.query

object LongType : ColumnType()
