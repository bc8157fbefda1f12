package app.event.query

/**
 * Column kind read back as a non-null String.
 */
object LongType : ColumnType()
