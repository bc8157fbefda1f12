/*
 * Contract for objects that can render themselves as one JSON object.
 */
package com.eltenix.core.data.metrics;

import org.json.JSONObject;

public interface JSONable {

    public JSONObject toJSON();

}
