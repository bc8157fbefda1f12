/*
 * Aggregates custom event records keyed by event name and writes them as JSON. The constructor
 * makes one record from the given parameters, tagged with the current session id. addEntry merges
 * another event's records by name, and addRecordParameter stamps an extra value on every record.
 * toJSON groups each name's records together with their extras.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.encoding.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomEvent extends AggregatedMetric<CustomEvent> {
    private static final long serialVersionUID = 1L;
    private HashMap<String, ArrayList<EventRecord>> recordsByName;
    private String eventName;

    public CustomEvent(String eventName, CustomEventParams params) {
        // The public constructor passes false, so records made through it are untimed.
        this(eventName, params, false);
    }

    private CustomEvent(String eventName, CustomEventParams params, boolean isTimedEvent) {
        super("Custom Event", "ce");
        this.eventName = eventName;
        EventRecord record = new EventRecord(params, isTimedEvent);
        // The session id is read once here, so the record keeps the session that was current when
        // it was created.
        record.addParameter("sessionId", SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId());
        this.recordsByName = new HashMap<>();
        this.recordsByName.put(eventName, new ArrayList<>());
        this.recordsByName.get(eventName).add(record);
    }

    public String getEventName() {
        return this.eventName;
    }

    @Override
    public boolean addEntry(CustomEvent eventMetric) {
        boolean success = false;
        if (eventMetric != null) {
            success = true;

            for (Map.Entry<String, ArrayList<EventRecord>> entry : eventMetric.recordsByName.entrySet()) {
                // A new name adopts the incoming list object itself, so both events then share
                // that list; a known name gets the incoming records appended.
                if (this.recordsByName.get(entry.getKey()) == null) {
                    this.recordsByName.put(entry.getKey(), entry.getValue());
                } else {
                    this.recordsByName.get(entry.getKey()).addAll(entry.getValue());
                }
            }
        }

        return success;
    }

    @Override
    public void addRecordParameter(String key, Object data) {
        // Reaches records under every name, including ones merged in earlier; a key already
        // present on a record is overwritten.
        for (ArrayList<EventRecord> records : this.recordsByName.values()) {
            for (EventRecord record : records) {
                record.addParameter(key, data);
            }
        }
    }

    @Override
    public int size() {
        int size = 0;

        for (ArrayList<EventRecord> value : this.recordsByName.values()) {
            size += value.size();
        }

        return size;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        try {
            JSONArray entries = new JSONArray();

            for (Map.Entry<String, ArrayList<EventRecord>> entry : this.recordsByName.entrySet()) {
                JSONObject eventObject = new JSONObject();
                eventObject.put("name", UrlUtils.encode(entry.getKey(), "UTF-8"));
                JSONArray array = new JSONArray();

                for (EventRecord record : entry.getValue()) {
                    JSONObject jObject = record.toJson();
                    // Each record's extras, such as sessionId, are added to its JSON through the
                    // base class's putDataProperties.
                    this.putDataProperties(jObject, record.getParameters());
                    array.put(jObject);
                }

                eventObject.put("entries", array);
                entries.put(eventObject);
            }

            result.put("entries", entries);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
