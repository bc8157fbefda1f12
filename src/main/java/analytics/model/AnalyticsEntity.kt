package analytics.model

/**
 * Result of the backend user data request: the ids and the user data, or why there are none.
 */
sealed class AnalyticsEntity

/** No answer or an error answer; the request may be tried again. */
internal object UserDataNoConnection : AnalyticsEntity()

/** The backend refused the identification (422); it is not tried again. */
internal object UserDataDoNotRetry : AnalyticsEntity()
