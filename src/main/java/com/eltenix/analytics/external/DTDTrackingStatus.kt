package com.eltenix.analytics.external

/**
 * Tracking status given in the configuration; Unknown keeps the stored status.
 */
enum class DTDTrackingStatus {
    Unknown,
    Enable,
    Disable
}
