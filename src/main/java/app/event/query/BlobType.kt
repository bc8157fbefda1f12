package app.event.query

/**
 * Column kind read back as a nullable Long.
 */
object BlobType : ColumnType()
