package app.event.query

/**
 * Column kind read back as an Int.
 */
object TextType : ColumnType()
