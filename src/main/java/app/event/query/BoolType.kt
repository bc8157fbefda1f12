package app.event.query

/**
 * Column kind read back as a nullable String.
 */
object BoolType : ColumnType()
