/*
 * Pairs a device's identifiers with its user statistics as one analytics entity.
 */
package analytics.model

internal data class SummaryBackendData(
    val userIdentifications: DeviceIds,
    val userData: UserStats
) : AnalyticsEntity()
