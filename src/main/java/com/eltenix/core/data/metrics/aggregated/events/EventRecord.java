/*
 * Stores one occurrence of a custom event, with its start time, optional parameters and free-form
 * extras, and turns it into JSON. toJson writes the start time, any end time and duration, and
 * under "p" the parameters as "t1". For timed records it also fills a second parameter set with
 * placeholder values for each key of the first and writes it as "t2". paramsToJson groups a
 * parameter set into "double", "string" and "date" sections. Extras stay out of that JSON and are
 * read by callers through getParameters.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class EventRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Parameters given at creation; when null or empty, no "p" section is written.
     */
    private CustomEventParams params;
    /**
     * Second parameter set, created by toJson for timed records and written as "t2".
     */
    private CustomEventParams sentParams;
    /**
     * Zero means unset: toJson omits "d" when duration is 0 and "t2" at the top level when endTime
     * is 0.
     */
    private int duration;
    private int recordId;
    private long startTime;
    private long endTime;
    private boolean timed;
    /**
     * Extra key/value pairs such as sessionId, held apart from params, so the parameter limit does
     * not cover them.
     */
    private HashMap<String, Object> extras;

    public EventRecord(CustomEventParams parameters, boolean isTimedEvent) {
        this.params = parameters;
        // Start time in milliseconds, taken at construction and written as "t1".
        this.startTime = DeviceUtils.getCurrentUnixTimeInMillis();
        this.timed = isTimedEvent;
        this.extras = new HashMap<>();
    }

    /**
     * Each non-empty map becomes a section: "double" for numbers of any type, then "string" and
     * "date". Empty maps are left out, so a set with only string keys gives just a "string"
     * section.
     */
    private JSONObject paramsToJson(CustomEventParams ceParams) {
        JSONObject jParams1 = new JSONObject();
        HashMap<String, Number> numberParams = ceParams.getNumberParams();
        if (numberParams.size() > 0) {
            JSONObject jdoubleparams = new JSONObject();

            // If a put fails partway, for example on a non-finite number, the loop stops and the
            // section keeps only the keys added before it.
            try {
                for (Map.Entry<String, Number> entry : numberParams.entrySet()) {
                    jdoubleparams.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jParams1.put("double", jdoubleparams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, String> stringParams = ceParams.getStringParams();
        if (stringParams.size() > 0) {
            JSONObject jstringprams = new JSONObject();

            try {
                for (Map.Entry<String, String> entry : stringParams.entrySet()) {
                    jstringprams.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jParams1.put("string", jstringprams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, Long> dateParams = ceParams.getDateParams();
        if (dateParams.size() > 0) {
            JSONObject jdateprams = new JSONObject();

            try {
                for (Map.Entry<String, Long> entry : dateParams.entrySet()) {
                    jdateprams.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jParams1.put("date", jdateprams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jParams1;
    }

    public void addParameter(String key, Object parameter) {
        // Recreated when null, so both this method and getParameters always work on a map.
        if (this.extras == null) {
            this.extras = new HashMap<>();
        }

        this.extras.put(key, parameter);
    }

    /**
     * Returns the live map, so changes made by the caller affect this record.
     */
    public HashMap<String, Object> getParameters() {
        if (this.extras == null) {
            this.extras = new HashMap<>();
        }

        return this.extras;
    }

    public JSONObject toJson() {
        JSONObject jrecord = new JSONObject();

        try {
            jrecord.put("t1", this.startTime);
            if (this.endTime != 0L) {
                jrecord.put("t2", this.endTime);
            }

            if (this.duration != 0) {
                jrecord.put("d", this.duration);
            }

            JSONObject content = new JSONObject();
            if (this.params != null && this.params.count() > 0) {
                JSONObject jParams1 = this.paramsToJson(this.params);
                content.put("t1", jParams1);
                if (this.timed) {
                    if (this.sentParams == null) {
                        // Building a CustomEventParams also reloads the shared parameter limit
                        // from network storage.
                        this.sentParams = new CustomEventParams();
                    }

                    // Keep the second parameter set's keys in step with the first, using empty values
                    for (String key : this.params.getNumberParams().keySet()) {
                        // Existing values in sentParams are kept, and only missing keys get
                        // placeholders: a number key "level" absent there is added as 0.
                        if (!this.sentParams.getNumberParams().containsKey(key)) {
                            this.sentParams.getNumberParams().put(key, 0);
                        }
                    }

                    for (String key : this.params.getStringParams().keySet()) {
                        if (!this.sentParams.getStringParams().containsKey(key)) {
                            this.sentParams.getStringParams().put(key, "");
                        }
                    }

                    for (String key : this.params.getDateParams().keySet()) {
                        if (!this.sentParams.getDateParams().containsKey(key)) {
                            this.sentParams.getDateParams().put(key, 0L);
                        }
                    }

                    for (String key : this.sentParams.getNumberParams().keySet()) {
                        if (!this.params.getNumberParams().containsKey(key)) {
                            this.sentParams.getNumberParams().remove(key);
                        }
                    }

                    for (String key : this.sentParams.getStringParams().keySet()) {
                        if (!this.params.getStringParams().containsKey(key)) {
                            this.sentParams.getStringParams().remove(key);
                        }
                    }

                    for (String key : this.sentParams.getDateParams().keySet()) {
                        if (!this.params.getDateParams().containsKey(key)) {
                            this.sentParams.getDateParams().remove(key);
                        }
                    }
                }

                // "t2" is written whenever the second set has any key, inside the same "p" object
                // as "t1".
                if (this.sentParams != null && this.sentParams.count() > 0) {
                    jParams1 = this.paramsToJson(this.sentParams);
                    content.put("t2", jParams1);
                }

                if (content.length() > 0) {
                    jrecord.put("p", content);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jrecord;
    }

    @Override
    public String toString() {
        return "Record Id: " + this.recordId + " StartTime: " + this.startTime + " EndTime: " + this.endTime + " Duration: " + this.duration + " IsTimed: " + this.timed;
    }
}
