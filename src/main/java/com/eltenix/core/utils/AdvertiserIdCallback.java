/*
 * Receives an advertiser ID together with whether ad tracking is limited for it.
 */
package com.eltenix.core.utils;

public interface AdvertiserIdCallback {
    void onResult(String advertisingId, boolean isLimitAdTrackingEnabled);
}
