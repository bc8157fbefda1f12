/*
 * Receives device identifiers as a JSON string together with a Base64 string.
 */
package com.eltenix.core.utils;

public interface DeviceIdsCallback {
    void onResult(String jsonString, String base64String);
}
