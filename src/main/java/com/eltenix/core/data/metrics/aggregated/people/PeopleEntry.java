/*
 * One batch of user-profile fields, with its creation time in milliseconds and a separate map of
 * extra properties. A null data map has special meaning to AggregatedMetricsData, which lets such
 * an entry replace earlier ones.
 */
package com.eltenix.core.data.metrics.aggregated.people;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

public class PeopleEntry implements Serializable {
    private static final long serialVersionUID = 0L;

    private HashMap<String, Object> data;
    private HashMap<String, Object> extras;
    private long timestamp;

    public PeopleEntry(HashMap<String, Object> data) {
        this.data = data;
        // Taken at construction, so it reflects when the entry was created, not when its data was
        // last merged.
        timestamp = DeviceUtils.getCurrentUnixTimeInMillis();
        extras = new HashMap<String, Object>();
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    /**
     * Passing null clears the data completely. Otherwise incoming keys overwrite the same keys
     * already held.
     */
    public void mergeData(HashMap<String, Object> data) {
        if (data == null) {
            this.data = null;
        } else {
            this.data.putAll(data);
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns null when this entry's data is null. Otherwise it returns a new entry, with a fresh
     * timestamp, holding only the cheater value if one is set. That map may be empty.
     */
    public PeopleEntry copyCheaterOnly() {
        if (this.data != null) {
            HashMap<String, Object> cheaterData = new HashMap<String, Object>();
            if (this.data.get("cheater") != null) {
                cheaterData.put("cheater", this.data.get("cheater"));
            }

            return new PeopleEntry(cheaterData);
        }

        return null;
    }

    public void addExtra(String paramName, Object paramValue) {
        // Created lazily, so extras are usable even when the field was never initialized.
        if (extras == null) {
            extras = new HashMap<String, Object>();
        }
        extras.put(paramName, paramValue);
    }

    public HashMap<String, Object> getExtras() {
        if (extras == null) {
            extras = new HashMap<String, Object>();
        }
        return extras;
    }
}
