/*
 * Collects named event parameters, split into number, string and date maps, with keys and string
 * values encoded before storage. Each put method checks the combined count against a limit. When
 * the limit is reached, it logs and drops the value; otherwise it stores it. The getters hand out
 * the live maps for JSON writing.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.encoding.UrlUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.HashMap;

public final class CustomEventParams implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Integer, float, double and long values all land here as boxed Numbers.
     */
    private HashMap<String, Number> numberParams = new HashMap<>();
    private HashMap<String, String> stringParams = new HashMap<>();
    private HashMap<String, Long> dateParams = new HashMap<>();
    /**
     * Static, so it is shared by all instances; each constructor overwrites it, and the most
     * recently built instance sets the limit for every instance.
     */
    private static int maxCount = 20;
    private static final String logTag;

    static {
        logTag = "CustomEventParams";
    }

    public CustomEventParams() {
        NetworkStorage storage = SDKClient.getInstance().getNetworkStorage();
        // With no network storage the limit falls back to 20.
        maxCount = storage == null ? 20 : storage.getCustomEventParamsCount();
    }

    private void addStringParam(String key, String value) {
        // A null key or value is skipped without any log, and an encoding failure is logged with
        // the pair dropped.
        if (key != null && value != null) {
            try {
                this.stringParams.put(UrlUtils.encode(key, "UTF-8"), UrlUtils.encode(value, "UTF-8"));
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }

        }
    }

    private void addNumberParam(String key, Number value) {
        if (key != null && value != null) {
            try {
                this.numberParams.put(UrlUtils.encode(key, "UTF-8"), value);
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }

        }
    }

    private boolean isUnderLimit() {
        // The limit counts keys across all three maps. With maxCount 20 and 19 keys, a put goes
        // through and makes 20. The next put is refused, even one that would only replace an
        // existing key.
        return this.count() < maxCount;
    }

    public void putInteger(String key, int value) {
        if (key != null) {
            if (this.isUnderLimit()) {
                this.addNumberParam(key, value);
            } else {
                CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxCount);
            }
        }
    }

    public void putString(String key, String value) {
        if (key != null) {
            if (this.isUnderLimit()) {
                this.addStringParam(key, value);
            } else {
                CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxCount);
            }
        }
    }

    public void putFloat(String key, float value) {
        if (key != null) {
            if (this.isUnderLimit()) {
                this.addNumberParam(key, value);
            } else {
                CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxCount);
            }
        }
    }

    public void putDouble(String key, double value) {
        if (key != null) {
            if (this.isUnderLimit()) {
                this.addNumberParam(key, value);
            } else {
                CoreLog.i(logTag, "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxCount);
            }
        }
    }

    public void putLong(String key, long value) {
        if (key != null) {
            if (this.isUnderLimit()) {
                this.addNumberParam(key, value);
            } else {
                CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxCount);
            }
        }
    }

    public int count() {
        // The same key present in two maps counts twice.
        return this.numberParams.size() + this.stringParams.size() + this.dateParams.size();
    }

    public HashMap<String, Number> getNumberParams() {
        return this.numberParams;
    }

    public HashMap<String, String> getStringParams() {
        return this.stringParams;
    }

    public HashMap<String, Long> getDateParams() {
        return this.dateParams;
    }
}
