/*
 * Receives the device id to send together with a second one, the previous or other id.
 */
package com.eltenix.core.utils;

public interface DeviceIdsCallback {
    void onResult(String deviceId, String otherDeviceId);
}
