package app.event.query

/**
 * Column kind for values read or bound as text.
 */
internal object TextType : ColumnType()
