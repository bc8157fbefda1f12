/*
 * Merges an incoming map of progression records into the current one, mutating and returning the
 * current map itself. First, any Opened record in the incoming map discards every Opened record in
 * the current map under all keys, so opening an event abandons all events still open. Then each
 * key is handled on its own. If the current map has records for it, mergeRecords combines them.
 * Otherwise the incoming records are adopted, unless the first one is Closing; that case is logged
 * and dropped because nothing is open to finish.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

import com.eltenix.core.utils.log.CoreLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProgressionEventMerger {

    /**
     * Held by reference, not copied. Both maps and their lists are changed by merge.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> current;
    private ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> incoming;

    public ProgressionEventMerger(
            ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> current,
            ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> incoming) {

        this.current = current;
        this.incoming = incoming;
    }

    /**
     * Example: current {a:[Opened], b:[Closed, Opened]} and incoming {c:[Opened]} leave current
     * {b:[Closed]}, with key a removed once its list is empty. The scan repeats for every incoming
     * Opened record, which changes nothing after the first pass.
     */
    private void removeOpenedRecords() {
        Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> it = incoming.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> next = it.next();
            CopyOnWriteArrayList<ProgressionEventRecord> value = next.getValue();
            for (ProgressionEventRecord record : value) {
                if (record.getState() == ProgressionState.Opened) {
                    Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> i = current.entrySet().iterator();
                    while (i.hasNext()) {
                        Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> item = i.next();
                        CopyOnWriteArrayList<ProgressionEventRecord> list = item.getValue();
                        ArrayList<ProgressionEventRecord> removingItems = new ArrayList<ProgressionEventRecord>();
                        for (ProgressionEventRecord rec : list) {
                            if (rec.getState() == ProgressionState.Opened) {
                                removingItems.add(rec);
                            }
                        }
                        item.getValue().removeAll(removingItems);
                        if (item.getValue().size() == 0) {
                            i.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Closed existing records are kept. Each Opened existing record consumes the incoming records:
     * an Opened one replaces its state, params and start time, and a Closing one finishes it.
     * Existing records in the Closing state are not carried over. Example: existing [Opened e]
     * with incoming [Closing c] gives [e], now Closed with its end time set.
     */
    private CopyOnWriteArrayList<ProgressionEventRecord> mergeRecords(String id,
                                                                      CopyOnWriteArrayList<ProgressionEventRecord> existsRecords,
                                                                      CopyOnWriteArrayList<ProgressionEventRecord> incomingRecords) {
        CopyOnWriteArrayList<ProgressionEventRecord> mergedRecords = new CopyOnWriteArrayList<ProgressionEventRecord>();
        for (ProgressionEventRecord existsRecord : existsRecords) {
            if (existsRecord.getState() == ProgressionState.Closed) {
                mergedRecords.add(existsRecord);
            } else if (existsRecord.getState() == ProgressionState.Opened) {
                ArrayList<ProgressionEventRecord> removedRecords = new ArrayList<ProgressionEventRecord>();
                for (ProgressionEventRecord incomingRecord : incomingRecords) {
                    if (incomingRecord.getState() == ProgressionState.Opened) {
                        existsRecord.copyFrom(incomingRecord);
                    } else if (incomingRecord.getState() == ProgressionState.Closing) {
                        existsRecord.finish(incomingRecord);
                        CoreLog.i("ElteNix", "Progression event '" + id + "' is Finished");
                    }

                    removedRecords.add(incomingRecord);
                }
                mergedRecords.add(existsRecord);
                // Consumed incoming records are removed from the caller's list, so the loop below
                // does not add them a second time.
                incomingRecords.removeAll(removedRecords);
            }
        }

        // Leftovers remain only when no Opened existing record consumed them. Opened or Closed
        // leftovers are appended, and Closing ones are logged and dropped.
        for (ProgressionEventRecord incomingRecord : incomingRecords) {
            if (incomingRecord.getState() != ProgressionState.Closing) {
                mergedRecords.add(incomingRecord);
            } else {
                CoreLog.i("ElteNix", "Progression event '" + id + "' could not be finished. There is no active progression event '" + id + "'");
            }
        }
        return mergedRecords;
    }

    public ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> merge() {
        // Must run first. If both maps hold an Opened record under key a, the current one is
        // removed, the key disappears, and the incoming record is then adopted as new.
        removeOpenedRecords();
        for (Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> incomingEntry : incoming.entrySet()) {
            String id = incomingEntry.getKey();
            CopyOnWriteArrayList<ProgressionEventRecord> incomingRecords = incomingEntry.getValue();

            CopyOnWriteArrayList<ProgressionEventRecord> existsRecords = current.get(id);
            if (existsRecords != null) {
                CopyOnWriteArrayList<ProgressionEventRecord> mergedRecords = mergeRecords(id, existsRecords, incomingRecords);
                current.put(id, mergedRecords);
            } else {
                if (incomingRecords.size() > 0) {
                    // Only the first record decides whether the whole incoming list is dropped.
                    if (incomingRecords.get(0).getState() == ProgressionState.Closing) {
                        CoreLog.d("ElteNix", "Progression event '" + id + "' could not be finished. There is no active progression event '" + id + "'");
                    } else {
                        // The incoming list instance is stored directly, so it is shared with the
                        // incoming metric.
                        current.put(id, incomingRecords);
                    }
                }
            }
        }

        return current;
    }
}
