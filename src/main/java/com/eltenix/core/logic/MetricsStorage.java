/*
 * Collects analytics events per user level and turns them into one JSON payload grouped by level
 * and event code. Each level lives in a UserMetrics entry keyed by its decimal string; setLevel
 * creates the current and next entries, which the addBought, addSpent and addEarned methods then
 * write into. addMetricWithProgress checks each event against the NetworkStorage exclusion rules
 * before storing it and bumping the shared counter that size reports. toJSON reads the whole map
 * back out. absorbPeopleData and copyLevelsAbove move data between two storages.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.people.AggregatedMetricsData;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.utils.encoding.UrlUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Storage of events for each level
 */
public class MetricsStorage implements Serializable {

    private static final long serialVersionUID = 5;
    public static final String NAME = "MetricsStorage";

    /**
     * Keyed by String.valueOf(level), so level 3 is stored under "3"; each value holds that
     * level's LevelData, its simple metrics and its aggregated metrics by code.
     */
    private HashMap<String, UserMetrics> userMetrics = new HashMap<>();
    private String userId;
    private String prevUserId;
    /**
     * Raised by each accepted metric and by each setLevel call with isNew set; size returns it.
     */
    private int count = 0;

    /**
     * Creates entries for levels 1 and 2, so a new storage always has these two keys.
     */
    public MetricsStorage() {
        setLevel(1, null, false);
    }

    /**
     * Keeps the level 1 and 2 entries from this() and adds level and level + 1, so level 5 ends
     * with keys "1", "2", "5" and "6".
     */
    public MetricsStorage(int level) {
        this();
        setLevel(level, null, false);
    }

    /**
     * Writes nothing when the timestamp is 0, so a level that never got LevelData timing adds no
     * balance or resource fields; empty maps are also left out.
     */
    private void putLevelData(JSONObject root, LevelData levelData) throws Exception {
        if (levelData.getTimestamp() != 0) {
            root.put("timestamp", levelData.getTimestamp());
            if (levelData.getSessionId() != 0) {
                root.put("sessionId", levelData.getSessionId());
            }

            if (levelData.getBalance().size() > 0) {
                JSONObject balance = new JSONObject();
                for (Map.Entry<String, Integer> entry : levelData.getBalance().entrySet()) {
                    // Resource names are URL-encoded as UTF-8 before they become JSON keys, and
                    // the same encoding is used for the balance, earned, spent and bought maps.
                    balance.put(UrlUtils.encode(entry.getKey(), "UTF-8"), entry.getValue());
                }
                root.put("balance", balance);
            }
            if (levelData.getEarned().size() > 0) {
                JSONObject earn = new JSONObject();
                for (Map.Entry<String, Integer> entry : levelData.getEarned().entrySet()) {
                    earn.put(UrlUtils.encode(entry.getKey(), "UTF-8"), entry.getValue());
                }
                root.put("earned", earn);
            }
            if (levelData.getSpent().size() > 0) {
                JSONObject spent = new JSONObject();
                for (Map.Entry<String, Integer> entry : levelData.getSpent().entrySet()) {
                    spent.put(UrlUtils.encode(entry.getKey(), "UTF-8"), entry.getValue());
                }
                root.put("spent", spent);
            }
            if (levelData.getBought().size() > 0) {
                JSONObject bought = new JSONObject();
                for (Map.Entry<String, Integer> entry : levelData.getBought().entrySet()) {
                    bought.put(UrlUtils.encode(entry.getKey(), "UTF-8"), entry.getValue());
                }
                root.put("bought", bought);
            }
        }
    }

    /**
     * Add metric event to current user level
     *
     * @param level  current user level
     * @param metric event for save
     * @return result of saving
     */
    public synchronized boolean addMetric(int level, Metric metric) {
        return addMetricWithProgress(level, metric, null);
    }

    /**
     * Add metric event to current user level
     *
     * @param level     current user level
     * @param metric    event for save
     * @param codeArray progress codes
     * @return result of saving
     */
    public synchronized boolean addMetricWithProgress(int level, Metric metric, ArrayList<String> codeArray) {
        // A null metric is rejected before anything is changed, so the counter and the map stay as
        // they were.
        if (metric == null || userMetrics == null) {
            return false;
        }

        // The encoded progress codes are attached before the allow check, so a metric that is
        // later rejected still carries the inProgress parameter.
        if (codeArray != null && codeArray.size() > 0) {
            ArrayList<String> transformValues = new ArrayList<>();
            for (String code : codeArray) {
                transformValues.add(UrlUtils.encode(code, "UTF-8"));
            }
            if (metric instanceof AggregatedMetric) {
                ((AggregatedMetric) metric).addRecordParameter("inProgress", transformValues);
            } else {
                metric.addParameter("inProgress", transformValues);
            }
        }

        // The exclusion rules come from the SDKClient singleton; without a NetworkStorage no
        // metric is stored.
        NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
        if (networkStorage == null || !networkStorage.isMetricAllowed(metric)) {
            return false;
        }

        String lvl = String.valueOf(level);
        // Levels are created on demand, so a metric can be recorded for a level that setLevel
        // never saw.
        if (userMetrics.get(lvl) == null) {
            userMetrics.put(String.valueOf(level), new UserMetrics(level, false, null));
        }

        boolean isSuccess = userMetrics.get(lvl).add(metric);

        boolean isCustomEvent = metric instanceof CustomEvent;
        if (isSuccess) {
            CoreLog.i("ElteNix", "Event Add: " + metric.getMetricName() + (isCustomEvent ? " '" + ((CustomEvent)metric).getEventName() + "'" : ""));
        } else {
            CoreLog.i("ElteNix", "Failed add " + metric.getMetricName() + " event");
        }

        // Only accepted metrics count toward size.
        if (isSuccess) {
            count++;
        }

        return isSuccess;
    }

    /**
     * Find metric record by code
     *
     * @param code metric code
     * @return true if such metric recorded
     */
    public boolean hasMetricCode(String code) {
        // Scans every level and stops at the first match, so a code recorded at any level makes
        // this true.
        for (Map.Entry<String, UserMetrics> entry : userMetrics.entrySet()) {
            if (entry.getValue().hasMetric(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Metrics logs Converts to JSON representation for converting it to packet on server
     */
    public synchronized JSONObject toJSON() {

        JSONObject root = new JSONObject();

        try {
            for (Map.Entry<String, UserMetrics> entry : userMetrics.entrySet()) {
                //получить текущий уровень
                LevelData levelData = entry.getValue().getLevelData();
                //получить события метрик
                ArrayList<Metric> metrics = entry.getValue().getSimpleMetrics();
                HashMap<String, AggregatedMetric> aggregated = entry.getValue().getAggregated();

                // Levels with no metrics are skipped entirely, so their LevelData is not sent
                // either, even if it holds balance or resource data.
                if (entry.getValue().countMetrics() == 0) {
                    continue;
                }
                JSONObject jsonLevel = new JSONObject();
                putLevelData(jsonLevel, levelData);

                JSONObject events = new JSONObject();
                if (metrics.size() > 0) {
                    for (Metric m : metrics) {

                        // Simple metrics are grouped into one array per code in list order; two
                        // metrics with code "x" at one level give events.x = [first, second].
                        String code = m.getMetricCode();
                        if (!events.has(code)) {
                            events.put(code, new JSONArray());
                        }

                        JSONArray codeArray = events.getJSONArray(code);
                        codeArray.put(m.toJSON());
                    }
                }

                if (aggregated.size() > 0) {
                    for (Map.Entry<String, AggregatedMetric> agMetric : aggregated.entrySet()) {
                        AggregatedMetric metric = agMetric.getValue();
                        String code = metric.getMetricCode();
                        // An aggregated metric is added only when no simple metric already used
                        // its code; otherwise the aggregated entries for that code are left out.
                        if (!events.has(code)) {
                            events.put(code, metric.toJSON().get("entries"));
                        }
                    }
                }

                if (events.length() > 0) {
                    jsonLevel.put("events", events);
                }

                // A level is written only if it has level data or events, keyed by the same string
                // used in the map.
                if (jsonLevel.length() > 0) {
                    root.put(String.valueOf(entry.getKey()), jsonLevel);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the levels serialized so far are still returned, so the
            // result can be partial.
            CoreLog.e(NAME, "", e);
        }

        return root;
    }

    /**
     * Returning of metrics entry count
     *
     * @return count of element in metricks storage
     */
    public synchronized int size() {
        // Counts accepted metrics plus new levels, not the entries that toJSON would emit.
        return count;
    }

    /**
     * Set user level
     *
     * @param level Level
     */
    public void setLevel(int level, HashMap<String, Integer> balance, boolean isNew) {

        // Besides the current level, the entry for level + 1 is ensured, because the resource
        // methods write into the next level's entry.
        String linkKeyCurrent = String.valueOf(level);
        String linkKeyNext = String.valueOf(level + 1);
        if (!userMetrics.containsKey(linkKeyCurrent)) {
            userMetrics.put(linkKeyCurrent, new UserMetrics(level, isNew, balance));
        }
        else {
            // An existing level has its flag and balance overwritten by the arguments, so a null
            // balance replaces any earlier one.
            userMetrics.get(linkKeyCurrent).getLevelData().setNew(isNew);
            userMetrics.get(linkKeyCurrent).getLevelData().setBalance(balance);
        }
        if (!userMetrics.containsKey(linkKeyNext)) {
            userMetrics.put(linkKeyNext, new UserMetrics(level + 1, false, null));
        }

        if (isNew) {
            count++;
        }
    }

    /**
     * Adding bought item
     *
     * @param level      user level
     * @param quantity   bought items quantity
     * @param itemLabel item Label
     */
    public void addBought(int level, int quantity, String itemLabel) {
        // Writes into the entry for level + 1, which must already exist; for level 3 it uses key
        // "4", created by setLevel(3, ...) or the constructor.
        String linkKeyNext = String.valueOf(level + 1);
        userMetrics.get(linkKeyNext).addBought(itemLabel, quantity);
    }

    /**
     * Adding spent item
     *
     * @param level    user level
     * @param quantity spended items quantity
     * @param resource spended item Label
     */
    public void addSpent(int level, int quantity, String resource) {
        String linkKeyNext = String.valueOf(level + 1);
        userMetrics.get(linkKeyNext).addSpent(resource, quantity);
    }

    /**
     * Adding earned item
     *
     * @param level    user level
     * @param quantity earned items quantity
     * @param resource earned item label
     */
    public void addEarned(int level, int quantity, String resource) {
        String linkKeyNext = String.valueOf(level + 1);
        userMetrics.get(linkKeyNext).addEarned(resource, quantity);
    }

    /**
     * Takes from the other storage each level strictly above the given one, using copyLevelOnly,
     * and overwrites any entry here with the same key.
     */
    public void copyLevelsAbove(int level, MetricsStorage other) {
        for (Map.Entry<String, UserMetrics> entry : other.userMetrics.entrySet()) {
            if (entry.getValue().getLevelData().getLevel() > level) {
                UserMetrics value = entry.getValue().copyLevelOnly();
                userMetrics.put(entry.getKey(), value);
            }
        }
    }

    @Override
    public String toString() {
        return "MetricsStorage{" +
                "userMetrics=" + userMetrics +
                '}';
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setPrevUserId(String prevUserId) {
        this.prevUserId = prevUserId;
    }

    public String getPrevUserId() {
        return prevUserId;
    }

    /**
     * Moves the aggregated "pl" metric of each level out of the other storage into the same level
     * here, so the other storage loses it; if no level there has the code, nothing happens.
     */
    public void absorbPeopleData(MetricsStorage metricsStorage) {
        if (!metricsStorage.hasMetricCode("pl")) {
            return;
        }

        for (Map.Entry<String, UserMetrics> item : metricsStorage.userMetrics.entrySet()) {
            String key = item.getKey();
            UserMetrics umetrics = item.getValue();

            AggregatedMetricsData profileMetric = (AggregatedMetricsData) umetrics.getAggregated().get("pl");
            if (profileMetric == null) {
                continue;
            }
            umetrics.getAggregated().remove("pl");

            // A level missing here is created from the source level number, without level data
            // flags or balance.
            UserMetrics nmetrics = userMetrics.get(key);
            if (nmetrics == null) {
                nmetrics = new UserMetrics(umetrics.getLevelData().getLevel(), false, null);
                userMetrics.put(key, nmetrics);
            }

            // When this level already has a "pl" metric, the incoming one is merged with addEntry
            // rather than replacing it; neither branch changes count.
            if (!nmetrics.getAggregated().containsKey("pl")) {
                nmetrics.add(profileMetric);
            } else {
                ((AggregatedMetricsData) nmetrics.getAggregated().get("pl")).addEntry(profileMetric);
            }
        }
    }

    /**
     * Resets each level in place but keeps the keys and leaves count as it is.
     */
    public void resetAll() {
        for (UserMetrics m : userMetrics.values()) {
            m.reset();
        }
    }
}
