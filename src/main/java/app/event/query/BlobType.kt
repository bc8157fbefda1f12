package app.event.query

/**
 * Column kind for raw byte column values.
 */
internal object BlobType : ColumnType()
