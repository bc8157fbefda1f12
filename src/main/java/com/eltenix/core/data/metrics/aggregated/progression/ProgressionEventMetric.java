/*
 * Progression-event metric that keeps, per event key, a list of ProgressionEventRecord objects in
 * the Opened, Closing or Closed state. A new instance carries one record tagged with the current
 * session id. addEntry passes the stored and incoming maps to ProgressionEventMerger and adopts
 * the result. Only Closed records count in size, are emitted by toJSON and are moved out by
 * extractFinished, while Opened ones stay until removeOpened drops them. toJSON consumes what it
 * emits, so a second call returns an empty entries array unless more records have closed.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

import com.eltenix.core.data.metrics.MetricConsts;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.encoding.UrlUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgressionEventMetric extends AggregatedMetric<ProgressionEventMetric> {

    public static final long serialVersionUID = 1L;

    /**
     * Keyed by event id, and one id may hold several records.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> records = new ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>>();

    public ProgressionEventMetric() {
        // With null params the map stays empty. extractFinished uses this as a container for moved
        // records.
        this(null, null, null);
    }

    public ProgressionEventMetric(String eventKey, ProgressionEventParams progressionParams, ProgressionState progressionState) {
        super("Progression Event", MetricConsts.ProgressionEvent);
        // Nothing is stored when params are null, even if an eventKey is given.
        if (progressionParams != null) {
            ProgressionEventRecord progressionEventRecord = new ProgressionEventRecord(progressionParams, progressionState);
            // The session id is captured at creation as an extra. This requires SDKClient to be
            // initialized.
            progressionEventRecord.addExtra("sessionId", SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId());
            CopyOnWriteArrayList<ProgressionEventRecord> progressionEventRecords = new CopyOnWriteArrayList<ProgressionEventRecord>();
            progressionEventRecords.add(progressionEventRecord);
            // ConcurrentHashMap rejects null keys, so eventKey must be non-null whenever params
            // are given.
            records.put(eventKey, progressionEventRecords);
        }
    }

    /**
     * For each Closed record it builds JSON from the params with a derived duration, then adds the
     * normalized id, the start time and the extras. Emitted records are then removed from the list
     * in place.
     */
    private void drainFinished(JSONArray entriesArray, String id, CopyOnWriteArrayList<ProgressionEventRecord> closedRecords) throws JSONException {
        ArrayList<ProgressionEventRecord> finishedRecords = new ArrayList<ProgressionEventRecord>();
        for (ProgressionEventRecord record : closedRecords)
            if (record.isClosed()) {
                JSONObject entryObject = record.toJsonWithDuration();
                entryObject.put("id", UrlUtils.normalize(id, "UTF-8"));
                entryObject.put(TIMESTAMP_KEY, record.getTimestampStart());
                putDataProperties(entryObject, record.getExtras());
                entriesArray.put(entryObject);
                finishedRecords.add(record);
            }
        // Removal happens after the loop, in one call, once all closed records have been written.
        closedRecords.removeAll(finishedRecords);
    }


    @Override
    public boolean addEntry(ProgressionEventMetric entry) {
        // merge mutates and returns the same map as records, and it also empties lists inside
        // entry. entry must not be null.
        ProgressionEventMerger merger = new ProgressionEventMerger(records, entry.records);
        records = merger.merge();
        return true;
    }

    /**
     * Counts Closed records only. Example: {a:[Closed, Opened], b:[Closed]} gives 2.
     */
    @Override
    public int size() {
        int count = 0;
        for (CopyOnWriteArrayList<ProgressionEventRecord> copyOnWriteArrayList : records.values()) {
            for (ProgressionEventRecord progressionEventRecord : copyOnWriteArrayList) {
                if (progressionEventRecord.isClosed()) {
                    count++;
                }
            }
        }

        return count;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            JSONArray entriesArray = new JSONArray();
            Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> iterator = records.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> next = iterator.next();
                CopyOnWriteArrayList<ProgressionEventRecord> closedRecords = next.getValue();
                drainFinished(entriesArray, next.getKey(), closedRecords);
                // A key is dropped only once its list is empty, so keys with open records survive.
                if (closedRecords.size() == 0) {
                    iterator.remove();
                }
            }

            result.put(ENTRIES_KEY, entriesArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns each key that holds at least one Opened record. A null map is replaced with an empty
     * one first.
     */
    public ArrayList<String> getOpenedKeys() {
        if (records == null)
            records = new ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>>();

        ArrayList<String> stringArrayList = new ArrayList<String>();
        Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> iterator = records.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> next = iterator.next();
            CopyOnWriteArrayList<ProgressionEventRecord> value = next.getValue();
            for (ProgressionEventRecord record : value) {
                if (record.getState() == ProgressionState.Opened) {
                    stringArrayList.add(next.getKey());
                    // Stops at the first open record, so a key is listed once however many open
                    // records it has.
                    break;
                }
            }
        }

        return stringArrayList;
    }

    /**
     * Drops every Opened record, keeps Closing and Closed ones, and deletes keys whose lists
     * become empty.
     */
    public void removeOpened() {
        Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> iterator = records.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> next = iterator.next();
            CopyOnWriteArrayList<ProgressionEventRecord> value = next.getValue();
            ArrayList<ProgressionEventRecord> openedRecords = new ArrayList<ProgressionEventRecord>();
            for (ProgressionEventRecord record : value) {
                if (record.getState() == ProgressionState.Opened) {
                    openedRecords.add(record);
                }
            }

            value.removeAll(openedRecords);
            if (value.size() == 0) {
                iterator.remove();
            }
        }
    }

    /**
     * Moves Closed records into a new metric under the same ids and leaves the others here.
     * Returns null when nothing has finished, so callers must check for null.
     */
    public ProgressionEventMetric extractFinished() {
        ProgressionEventMetric result = new ProgressionEventMetric();

        try {
            Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> iterator = records.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> next = iterator.next();
                CopyOnWriteArrayList<ProgressionEventRecord> value = next.getValue();
                String id = next.getKey();
                ArrayList<ProgressionEventRecord> finishedRecords = new ArrayList<ProgressionEventRecord>();
                for (ProgressionEventRecord record : value) {
                    if (record.isClosed()) {
                        // The list for an id is created only when that id has a finished record.
                        if (result.records.get(id) == null) {
                            result.records.put(id, new CopyOnWriteArrayList<ProgressionEventRecord>());
                        }
                        result.records.get(id).add(record);
                        finishedRecords.add(record);
                    }
                }
                value.removeAll(finishedRecords);
                if (value.size() == 0) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result.records.size() > 0) {
            return result;
        } else {
            return null;
        }
    }
}
