package app.event.query

/**
 * Column kind read back as a Boolean (an int of 1 is true).
 */
object IntType : ColumnType()
