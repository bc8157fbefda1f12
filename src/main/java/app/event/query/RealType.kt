package app.event.query

/**
 * Column kind read back as a Long.
 */
object RealType : ColumnType()
