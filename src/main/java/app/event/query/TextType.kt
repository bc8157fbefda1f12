/*
 * Column type marker for text values, one ColumnType singleton.
 */
package app.event.query

object TextType : ColumnType()
