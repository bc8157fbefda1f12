/*
 * Receives the fetched user profile as a parsed JSON object.
 */
package com.eltenix.core.utils.social;

import org.json.JSONObject;

public interface ProfileCallback {
    void onResult(JSONObject profileJson);
}
