/*
 * Holds the server config that decides how analytics are sent and which events are dropped. The
 * JSON constructor reads the config answer, including an exclusion map from metric code to
 * excluded values, or the string "all" to block everything. isMetricAllowed tests each metric
 * against that map by matching a value that depends on its subtype, and isProfileKeyExcluded does
 * the same for profile keys. The other methods read or change single settings; time values are
 * kept in seconds, and a few getters turn them into milliseconds.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.ingamepurchase.InGamePurchaseMetric;
import com.eltenix.core.data.metrics.simple.SocialConnectMetric;
import com.eltenix.core.data.metrics.simple.SocialPostMetric;
import com.eltenix.core.data.metrics.simple.TutorialMetric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network storage keeps params for send requests logics
 */
public class NetworkStorage implements Serializable {

    private static final long serialVersionUID = 5;
    public static final String NAME = "NetworkStorage";

    /**
     * Used as the send batch size when the no-argument constructor is used.
     */
    public static final int DEFAULT_COUNT = 10;
    public static final int MAX_ATTEMPTS = 1;

    private String worker = "";
    /**
     * Kept in seconds; getTimeForRequestMillis converts it.
     */
    private long timeForRequest = 120;
    private int sendCount = DEFAULT_COUNT;
    private int customEventParamsCount = 20;
    /**
     * Maps a metric code to its excluded values; an empty list excludes every metric with that
     * code.
     */
    private HashMap<String, ArrayList<Object>> excludedValues;
    private boolean excludeAll;
    private String configVersion;
    private boolean customUdid;
    private long sessionDelay = 10;
    private long sessionTimeout = 600;
    /**
     * Seconds, like sessionTimeout, but only this one is turned into milliseconds by its getter.
     */
    private long aliveTimeout = 300;

    public NetworkStorage() {
        excludedValues = new HashMap<>();
    }

    /**
     * Create new storage and assign the server values
     *
     * @param jsonAnswer Config server answer
     */
    public NetworkStorage(JSONObject jsonAnswer) {
        // optString, optInt and optLong give "" or 0 for missing keys, so an absent worker,
        // countForRequest, timeForRequest, eventParamsCount or sessionDelay replaces the field
        // default; only sessionTimeout and aliveTimeout fall back to 600 and 300.
        if (jsonAnswer != null) {
            worker = jsonAnswer.optString("worker");
            sendCount = jsonAnswer.optInt("countForRequest");
            timeForRequest = jsonAnswer.optLong("timeForRequest");
            customEventParamsCount = jsonAnswer.optInt("eventParamsCount");
            sessionDelay = jsonAnswer.optLong("sessionDelay");

            jsonAnswer.optLong("serverTime");

            //exclude
            Object objExcluded = jsonAnswer.opt("exclude");
            // Only the exact string "all" turns on excludeAll; another string leaves
            // excludedValues unset.
            if (objExcluded != null) {
                if (objExcluded instanceof String) {
                    if (objExcluded.equals("all")) {
                        excludeAll = true;
                    }
                }
                else if (objExcluded instanceof JSONObject) {
                    excludedValues = new HashMap<>();

                    JSONObject object = (JSONObject)objExcluded;
                    for (Iterator i = object.keys(); i.hasNext();) {
                        String key = (String)i.next();
                        JSONArray array = object.optJSONArray(key);

                        ArrayList<Object> values = new ArrayList<>();
                        // Elements are stored as raw JSON values, Strings or Numbers, and
                        // isMetricAllowed later compares them with equals or an int cast.
                        for (int idx = 0; idx < array.length(); idx++) {
                            values.add(array.opt(idx));
                        }
                        excludedValues.put(key, values);
                    }
                }
            }
            else {
                excludedValues = new HashMap<>();
            }
            configVersion = jsonAnswer.optString("configVersion");
            customUdid = jsonAnswer.optBoolean("useCustomUDID");
            sessionTimeout = jsonAnswer.optLong("sessionTimeout", 600L);
            aliveTimeout = jsonAnswer.optLong("aliveTimeout", 300L);
        }
        else if (excludedValues == null) {
            excludedValues = new HashMap<>();
        }
    }

    /**
     * Determines that the metric is allowed for events
     *
     * @return True if metric allowed
     */
    public boolean isMetricAllowed(Metric metric) {
        // With excludeAll on, every metric is rejected; a null map also rejects this call but is
        // replaced by an empty map, so later calls pass.
        if (excludeAll || excludedValues == null) {
            excludedValues = new HashMap<>();
            return false;
        }

        ArrayList<Object> stringArray;
        int count;
        try {
            String code = metric.getMetricCode();
            stringArray = excludedValues.get(code);
            // Codes not in the exclusion map are always allowed.
            if (stringArray == null) {
                return true;
            }

            count = stringArray.size();
            if (count == 0) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        //по коду текущей метрики получитть массив
        try {
            // Each supported subtype is matched on its own value: the custom event name, tutorial
            // step, purchase id, or social network name. For example, excluded values ["a"] block
            // a custom event named "a" and allow one named "b".
            if (metric instanceof CustomEvent) {
                String codeName = ((CustomEvent)metric).getEventName();
                for (Object currentEnum : stringArray) {
                    if (currentEnum.equals(codeName)) {
                        return false;
                    }
                }
            }
            else if (metric instanceof TutorialMetric) {
                Number stepIndex = ((TutorialMetric)metric).getStep();
                for (Object currentEnum : stringArray) {
                    // Each excluded value is cast to int and compared with the step, so a
                    // non-integer value throws and falls to the catch below, which allows the
                    // metric.
                    if ((int)currentEnum == stepIndex.intValue()) {
                        return false;
                    }
                }
            }
            else if (metric instanceof InGamePurchaseMetric) {
                String purchaseIndex = ((InGamePurchaseMetric)metric).getPurchaseId();
                for (Object currentEnum : stringArray) {
                    if (currentEnum.equals(purchaseIndex)) {
                        return false;
                    }
                }
            }
            else if (metric instanceof SocialConnectMetric) {
                String networkName = ((SocialConnectMetric)metric).getNetworkName();
                if (networkName != null) {
                    for (Object currentEnum : stringArray) {
                        if (currentEnum.equals(networkName)) {
                            return false;
                        }
                    }
                }
            }
            else if (metric instanceof SocialPostMetric) {
                String networkName = ((SocialPostMetric)metric).getNetworkName();
                if (networkName != null) {
                    for (Object currentEnum : stringArray) {
                        if (currentEnum.equals(networkName)) {
                            return false;
                        }
                    }
                }
            }
            // A subtype not listed above passes even when its code has a non-empty exclusion list.
            return true;
        } catch (Exception e) {
            // A failure while matching allows the metric, unlike a failure in the lookup above.
            return true;
        }
    }

    /**
     * Profile keys are excluded by listing them under the "pl" code; with no such entry every key
     * passes.
     */
    public boolean isProfileKeyExcluded(String key) {
        if (excludedValues == null) {
            excludedValues = new HashMap<>();
            return false;
        }

        ArrayList<Object> stringArray = excludedValues.get("pl");
        if (stringArray == null) {
            return false;
        }

        return stringArray.contains(key);
    }

    /**
     * A server value of 120 gives 120000.
     */
    public long getTimeForRequestMillis() {
        return timeForRequest * 1000;
    }

    public int getSendCount() {
        return sendCount;
    }

    public int getCustomEventParamsCount() {
        return customEventParamsCount;
    }

    public String getWorker() {
        return worker;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public void clearExcludedValues() {
        if (excludedValues != null) {
            excludedValues.clear();
        }
    }

    public void setWorker(String worker) {
        this.worker = worker;
    }

    public void setTimeForRequest(int timeForRequest) {
        this.timeForRequest = timeForRequest;
    }

    public void setSendCount(int sendCount) {
        this.sendCount = sendCount;
    }

    public void setCustomEventParamsCount(int customEventParamsCount) {
        this.customEventParamsCount = customEventParamsCount;
    }

    @Override
    public String toString() {
        return "\nNetworkStorage:" + "\nWorker: " + worker;
    }

    /**
     * A null version stays null; only a set version is blanked.
     */
    public void clearConfigVersion() {
        if (configVersion != null) {
            configVersion = "";
        }
    }

    public boolean isCustomUdid() {
        return customUdid;
    }

    public void setCustomUdid(boolean customUdid) {
        this.customUdid = customUdid;
    }

    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public long getSessionDelay() {
        return sessionDelay;
    }

    /**
     * With the default of 300 seconds this returns 300000.
     */
    public long getAliveTimeout() {
        return aliveTimeout * 1000;
    }
}
