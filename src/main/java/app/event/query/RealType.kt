package app.event.query

/**
 * Column kind for floating-point column values.
 */
internal object RealType : ColumnType()
