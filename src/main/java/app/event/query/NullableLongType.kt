package app.event.query

/**
 * Column kind for Long values that may be null.
 */
object NullableLongType : ColumnType()
