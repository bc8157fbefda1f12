/*
 * Receives an advertiser ID together with whether tracking is enabled for it.
 */
package com.eltenix.core.utils;

public interface AdvertiserIdCallback {
    void onResult(String currentID, boolean trackingEnabled);
}
