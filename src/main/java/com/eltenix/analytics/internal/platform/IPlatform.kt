package com.eltenix.analytics.internal.platform

import com.eltenix.analytics.internal.managers.DTDPlatformOwner

/**
 * Facts about the device and the application that the SDK reads once per start.
 */
interface IPlatform {

    val applicationData: ApplicationData

    val deviceConstants: DeviceConstants

    val deviceResolution: DeviceResolution

    /**
     * Null when no id can be read (or when the caller may not use it).
     */
    val androidId: String?

    /**
     * A new install UUID on each call; the caller keeps the one it stores.
     */
    fun generateUuid(): String

    /**
     * Blocking: asks the advertising-id service, so it must not run on the main thread.
     */
    fun advertisingId(): AdvertisingIdResult

    val platformOwner: DTDPlatformOwner

    /**
     * The install referrer arrives through the callback; it is not called when none can be read.
     */
    fun getReferrer(callback: (String) -> Unit)
}
