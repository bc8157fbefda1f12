/*
 * Holds one user's unsent analytics data between sends: the current level's currency data plus the
 * metrics recorded since the last send, and it is Serializable so it can be saved. Simple metrics
 * are kept in a list, and a few codes are kept only once there. Aggregated metrics are kept one
 * per code, with later entries merged into the first. countMetrics gives the pending total used
 * for send limits. After a send, copyLevelOnly or reset start the next round.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class UserMetrics implements Serializable {
    private LevelData levelData;
    private ArrayList<Metric> simpleMetrics;
    /**
     * Keyed by metric code; the first instance stored for a code becomes the holder that later
     * entries of that code are merged into.
     */
    private HashMap<String, AggregatedMetric> aggregatedMetrics;

    private static final long serialVersionUID = 5L;

    /**
     * Used only by clone and copyLevelOnly, which fill every field themselves.
     */
    private UserMetrics() { }

    public UserMetrics(int level, boolean isNewUser, HashMap<String, Integer> startLevelValues) {
        levelData = new LevelData(level, isNewUser);
        levelData.setBalance(startLevelValues);

        simpleMetrics = new ArrayList<>();
        aggregatedMetrics = new HashMap<>();
    }

    private void removeSimpleMetricsByCode(String code) {
        Iterator<Metric> iterator = simpleMetrics.iterator();

        while (iterator.hasNext()) {
            Metric simpleMetric = iterator.next();
            if (simpleMetric.getMetricCode().equals(code)) {
                iterator.remove();
            }
        }
    }

    public LevelData getLevelData() {
        return levelData;
    }

    public ArrayList<Metric> getSimpleMetrics() {
        return simpleMetrics;
    }

    public HashMap<String, AggregatedMetric> getAggregated() {
        return aggregatedMetrics;
    }


    /**
     * Matches without case: simple metric codes are checked first, then aggregated keys, by a
     * linear scan of each.
     */
    public boolean hasMetric(String metricName) {

        for (Metric metric : simpleMetrics) {
            if (metric.getMetricCode().equalsIgnoreCase(metricName)) {
                return true;
            }
        }

        Set<String> keySet = aggregatedMetrics.keySet();
        for (String key : keySet) {
            if (key.equalsIgnoreCase(metricName))
                return true;
        }

        return false;
    }

    public boolean add(Metric metric) {
        if (metric instanceof AggregatedMetric) {

            String code = metric.getMetricCode();
            AggregatedMetric aggregatedMetric = (AggregatedMetric) metric;

            if (aggregatedMetrics.containsKey(code)) {
                // The result of addEntry is returned, so whether a merged entry counts as added is
                // up to the stored metric.
                return aggregatedMetrics.get(code).addEntry(aggregatedMetric);
            } else {
                aggregatedMetrics.put(code, aggregatedMetric);
                return true;
            }
        } else {
            if (simpleMetrics == null) {
                simpleMetrics = new ArrayList<>();
            }

            // Only the latest simple metric with one of these codes is kept
            String code = metric.getMetricCode();
            if (code != null &&
                    (code.equals("pt") ||
                            code.equals("ui") ||
                            code.equals("di") ||
                            code.equals("ai"))) {
                // Example: adding "ui" twice leaves one "ui", the latest one, at the end of the
                // list.
                if (simpleMetrics.size() > 0) {
                    removeSimpleMetricsByCode(code);
                }
            }

            return simpleMetrics.add(metric);
        }
    }

    /**
     * Example: 2 simple metrics, one aggregated metric of size 3, and level data with a timestamp
     * above 0 give 2 + 3 + 1 = 6.
     */
    public int countMetrics() {
        int metricsSize = simpleMetrics.size();

        for (AggregatedMetric agg : aggregatedMetrics.values()) {
            metricsSize += agg.size();
        }

        if (levelData.getTimestamp() > 0) {
            metricsSize += 1;
        }

        return metricsSize;
    }

    public void addBought(String key, int value) {
        levelData.addBought(key, value);
    }

    public void addSpent(String key, int value) {
        levelData.addSpent(key, value);
    }

    public void addEarned(String key, int value) {
        levelData.addEarned(key, value);
    }

    /**
     * Empties the level's currency maps; the metrics stay for the next send.
     */
    public void reset() {
        levelData.clearAll();
    }

    public void decreaseLevelValue(String tag, int value) {
        levelData.decreaseLevelValue(tag, value);
    }

    public void increaseLevelValue(String tag, int value) {
        levelData.increaseLevelValue(tag, value);
    }

    public void setLevelValue(String tag, int value) {
        levelData.setLevelValue(tag, value);
    }

    @Override
    public String toString() {
        return "UserMetrics{" +
                "levelData=" + levelData +
                ", simpleMetrics=" + simpleMetrics +
                ", aggregatedMetrics=" + aggregatedMetrics +
                '}';
    }

    /**
     * The list and map are new, but levelData and every metric object are shared with the
     * original, so a change to either shows in both copies.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        UserMetrics u = new UserMetrics();
        u.levelData = levelData;
        u.simpleMetrics = new ArrayList<>();
        u.simpleMetrics.addAll(simpleMetrics);
        u.aggregatedMetrics = new HashMap<>();
        u.aggregatedMetrics.putAll(aggregatedMetrics);
        return u;
    }

    /**
     * Takes a separate copy of the level data through levelData.copy() and starts with empty
     * metric stores, ready for the next batch after a send.
     */
    public UserMetrics copyLevelOnly() {
        UserMetrics copied = new UserMetrics();
        copied.levelData = levelData.copy();
        copied.simpleMetrics = new ArrayList<>();
        copied.aggregatedMetrics = new HashMap<>();

        return copied;
    }

    public void finishLevel() {
        if (levelData != null) {
            this.levelData.finish();
        }
    }
}
