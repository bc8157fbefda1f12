/*
 * Holds one analytics event: a display name, a short metric code and a map of parameters that
 * always starts with a creation timestamp in milliseconds. Callers add parameters one at a time.
 * Null values are dropped, and strings pass through UrlUtils.normalize with UTF-8 before they are
 * stored. toJSON copies every stored parameter into a JSON object and turns collections into
 * arrays. isFastSend checks the code against MetricConsts.fastSendMetrics.
 */
package com.eltenix.core.data.metrics;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.encoding.UrlUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Metric implements JSONable, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TAG = Metric.class.getSimpleName();

    public static final String TIMESTAMP_KEY = "timestamp";
    public static final transient String IN_PROGRESS_KEY = "inProgress";

    private String metricCode;
    public String name;
    /**
     * Keyed by parameter name, so adding the same name twice keeps only the later value.
     */
    private HashMap<String, Object> parameters = new HashMap<String, Object>();

    public Metric() {
        // Every metric, including subclasses that chain to this constructor, gets the timestamp
        // before any other parameter.
        addParameter(TIMESTAMP_KEY, DeviceUtils.getCurrentUnixTimeInMillis());
    }

    public Metric(String name, String metricCode) {
        this();
        this.name = name;
        this.metricCode = metricCode;
    }

    public void addParameter(String paramName, Object paramValue) {
        // A null value is ignored, so passing null never removes or replaces an existing
        // parameter.
        if (paramValue == null)
            return;

        Object processedValue = paramValue;

        if ((paramValue instanceof String)) {
            // If normalization throws, the raw string is stored unchanged.
            try {
                processedValue = UrlUtils.normalize(paramValue.toString(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            parameters.put(paramName, processedValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Object getParameter(String paramName) {
        return parameters.get(paramName);
    }

    public String getMetricCode() {
        return metricCode;
    }

    public String getMetricName() {
        return name;
    }


    /**
     * Writes the stored value under the same key and returns true, or writes nothing and returns
     * false when the key is absent. A Collection is wrapped in a JSONArray. A JSONException from
     * put propagates to the caller.
     */
    public boolean addValueIfConsist(String key, JSONObject resultJSON) throws JSONException {
        Object value = parameters.get(key);
        if (value != null) {
            if (value instanceof Collection) {
                resultJSON.put(key, new JSONArray((Collection<?>) value));
            } else {
                resultJSON.put(key, value);
            }

            return true;
        } else {
            return false;
        }
    }


    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        // An exception stops the copy, and the partly filled result is still returned.
        try {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                addValueIfConsist(entry.getKey(), result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public String toString() {
        return "Metric{" +
               "name='" + name + '\'' +
               ", code='" + metricCode + '\'' +
               ", parameters=" + parameters +
               '}';
    }

    public boolean isFastSend() {
        // Plain value comparison against the six codes. Any code not in that array, such as
        // Referral, returns false.
        List<String> fastMetrics = Arrays.asList(MetricConsts.fastSendMetrics);
        return fastMetrics.contains(metricCode);
    }

    public void putSessionId() {
        // Needs the SDKClient singleton and its storages in place. A null session id is silently
        // skipped by addParameter.
        addParameter("sessionId", SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId());
    }
}
