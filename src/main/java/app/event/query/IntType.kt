package app.event.query

/**
 * Column kind for values read or bound as Int.
 */
internal object IntType : ColumnType()
