package com.eltenix.analytics.internal.platform

/**
 * @property screenResolution "WxH" with the longer side first
 * @property screenInches diagonal, rounded to one decimal
 */
data class DeviceResolution(
    val screenDPI: Int,
    val screenResolution: String,
    val screenInches: Double
)
