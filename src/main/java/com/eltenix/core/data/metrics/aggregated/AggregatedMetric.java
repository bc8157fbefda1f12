/*
 * Base for metrics that collect several entries before sending. Its defaults accept no entries,
 * ignore record parameters and report a size of zero, and subclasses override them.
 */
package com.eltenix.core.data.metrics.aggregated;

import com.eltenix.core.data.metrics.Metric;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AggregatedMetric<T extends Metric> extends Metric {

    private static final long serialVersionUID = -594426177493053664L;
    public static final String ENTRIES_KEY = "entries";

    /**
     * Does nothing here. Shown subclasses attach the value to every entry they hold.
     */
    public void addRecordParameter(String paramName, Object paramValue) {

    }

    public AggregatedMetric(String name, String metricCode) {
        super(name, metricCode);
    }

    /**
     * Rejects every entry by returning false.
     */
    public boolean addEntry(T entry) {
        return false;
    }

    /**
     * Copies a map into resultObject and writes collections as JSON arrays. An exception stops the
     * copy and leaves the earlier keys written.
     */
    public void putDataProperties(JSONObject resultObject, HashMap<String, Object> data) {
        try {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Collection) {
                    resultObject.put(entry.getKey(), new JSONArray((Collection<?>) value));
                } else
                    resultObject.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int size() {
        return 0;
    }
}
