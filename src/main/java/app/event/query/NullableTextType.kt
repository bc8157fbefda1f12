package app.event.query

/**
 * Column kind for text values that may be null.
 */
object NullableTextType : ColumnType()
