package app.event.query

/**
 * Closed set of column kinds, so a when over them must cover every subtype.
 */
sealed class ColumnType {
    /**
     * The object itself, for callers that name it as XType.instance.
     */
    val instance: ColumnType get() = this
}
