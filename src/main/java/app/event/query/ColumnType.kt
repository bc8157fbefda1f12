package app.event.query

/**
 * Closed set of column kinds, so a when over them must cover every subtype.
 */
internal sealed class ColumnType
