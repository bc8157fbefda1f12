/*
 * One occurrence of a progression event: its state, its parameters, start and end times from
 * DeviceUtils.getCurrentUnixTime, and extra properties. finish closes the record by merging the
 * closing record's parameters and stamping the end time. toJsonWithDuration derives a duration
 * from those times when the params carry none.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class ProgressionEventRecord implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private ProgressionState state;
    private ProgressionEventParams params;

    private long timestampStart;
    /**
     * Stays 0 until finish runs, so before then the computed duration is never positive and is not
     * written.
     */
    private long timestampEnd;

    private HashMap<String, Object> extras;

    public ProgressionEventRecord(ProgressionEventParams progressionParams, ProgressionState progressionState) {
        this.state = progressionState;
        this.params = progressionParams;
        timestampStart = DeviceUtils.getCurrentUnixTime();
    }

    public boolean isClosed() {
        return state == ProgressionState.Closed;
    }

    public long getTimestampStart() {
        return timestampStart;
    }

    /**
     * Expects the params JSON to contain a "params" object. Example: start 100 and end 160 with no
     * stored duration gives 60. A non-zero stored duration is kept as it is.
     */
    public JSONObject toJsonWithDuration() {
        JSONObject json = params.toJSON();
        long duration = timestampEnd - timestampStart;
        JSONObject paramsJson = json.optJSONObject("params");
        long storedDuration = paramsJson.optLong("duration", 0);
        if (storedDuration == 0 && duration > 0) {
            try {
                paramsJson.put("duration", duration);
            } catch (Exception e) {
            }
        }

        return json;
    }

    /**
     * Marks the record Closed and merges the closing record's params into this record's params.
     */
    public void finish(ProgressionEventRecord incomingRecord) {
        this.state = ProgressionState.Closed;
        params.merge(incomingRecord.params);
        timestampEnd = DeviceUtils.getCurrentUnixTime();
    }

    public ProgressionState getState() {
        return state;
    }

    /**
     * Params are shared by reference. The end time and extras are left unchanged.
     */
    public void copyFrom(ProgressionEventRecord event) {
        this.state = event.state;
        this.params = event.params;
        this.timestampStart = event.timestampStart;
    }

    @Override
    public String toString() {
        return "ProgressionEventRecord{" +
               "eventState=" + state +
               ", params=" + params +
               ", timestampStart=" + timestampStart +
               ", timestampEnd=" + timestampEnd +
               '}';
    }

    public void addExtra(String paramName, Object paramValue) {
        // Created lazily, so extras work even when the field was never set.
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
