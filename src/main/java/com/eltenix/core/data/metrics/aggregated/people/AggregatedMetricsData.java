/*
 * People metric that accumulates user-profile changes as a list of PeopleEntry objects, starting
 * with one entry. addEntry folds another instance's entries in: data normally merges into the last
 * entry, data after a null-data entry starts a new entry, and an incoming null-data entry wipes
 * everything except a cheater flag. toJSON emits each entry with normalized keys and strings, a
 * sentinel value turned into JSON null, its timestamp and its extras.
 */
package com.eltenix.core.data.metrics.aggregated.people;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.MetricConsts;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.utils.encoding.UrlUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AggregatedMetricsData extends AggregatedMetric<AggregatedMetricsData> {
	
	private static final long serialVersionUID = -4869811977748671496L;
    /**
     * Copy-on-write iteration works on a snapshot, so the loops below tolerate the list changing
     * under them, even when an instance merges itself.
     */
    private CopyOnWriteArrayList<PeopleEntry> entries;

	public AggregatedMetricsData(HashMap<String, Object> data) {
		super("People", MetricConsts.People);
        entries = new CopyOnWriteArrayList<PeopleEntry>();
        // The list is never empty after this. addEntry relies on that when it reads the last
        // element, and its clear is always followed by an add.
        entries.add(new PeopleEntry(data));
	}

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public boolean addEntry(AggregatedMetricsData entry) {
        if (entry != null) {
            for (PeopleEntry entryEntry : entry.entries) {
                // The newest entry is always the merge target for incoming data.
                PeopleEntry currMetricData = this.entries.get(this.entries.size() - 1);
                if (entryEntry.getData() == null) {
                    PeopleEntry cheaterPeopleEntry = null;
                    // Only the copy from the last entry survives the loop, so the cheater value
                    // comes from the newest entry. Example: entries [A{cheater:true}, B{name:x}]
                    // plus a null-data entry X ends as [X, {}], because B has no cheater key and
                    // yields an empty-map copy.
                    for (PeopleEntry peopleEntry : entries) {
                        cheaterPeopleEntry = peopleEntry.copyCheaterOnly();
                    }
                    entries.clear();
                    entries.add(entryEntry);
                    if (cheaterPeopleEntry != null) {
                        entries.add(cheaterPeopleEntry);
                    }
                } else if (currMetricData.getData() == null) {
                    entries.add(entryEntry);
                } else {
                    // The incoming entry's timestamp and extras are discarded, and only its data
                    // keys are merged.
                    currMetricData.mergeData(entryEntry.getData());
                }
            }

            // Returns true for any non-null argument, even one that changed nothing.
            return true;
        } else {
            return false;
        }
    }

	@Override
    public void addRecordParameter(String paramName, Object paramValue) {
        // Applies only to entries held now. Entries added later do not get this extra.
        for (PeopleEntry peopleEntry : entries) {
            peopleEntry.addExtra(paramName, paramValue);
        }
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		try {
            JSONArray entriesJSON = new JSONArray();
            for (PeopleEntry peopleEntry : entries) {
                JSONObject obj = new JSONObject();
                if (peopleEntry.getData() != null) {
                	HashMap<String, Object> data = peopleEntry.getData();
                    HashMap<String, Object> correctedData = new HashMap<String, Object>();
                    for (Map.Entry<String, Object> dataEntry : data.entrySet()) {
                        String dataKey = UrlUtils.normalize(dataEntry.getKey(), "UTF-8");
                        // The sentinel string is sent as an explicit JSON null for that key.
                        if (dataEntry.getValue().equals("[eltenix_null]")) {
                            correctedData.put(dataKey, JSONObject.NULL);
                        } else {
                            Object value = dataEntry.getValue();
                            if (value instanceof String) {
                                correctedData.put(dataKey, UrlUtils.normalize((String) value, "UTF-8"));
                            } else if (value instanceof Collection) {
                                ArrayList<Object> array = new ArrayList<Object>();
                                Collection<?> valueCollection = (Collection<?>) value;
                                for (Object o : valueCollection) {
                                    if (o instanceof String) {
                                        array.add(UrlUtils.normalize((String) o, "UTF-8"));
                                    } else {
                                        array.add(o);
                                    }
                                }

                                correctedData.put(dataKey, array);
                            } else {
                                correctedData.put(dataKey, value);
                            }
                        }
                    }

                    obj.put("data", new JSONObject(correctedData));
                } else {
                    // A null-data entry is written with an explicit null rather than omitting the
                    // key.
                    obj.put("data", JSONObject.NULL);
                }
                obj.put(Metric.TIMESTAMP_KEY, peopleEntry.getTimestamp());
                // Extras are written beside data and timestamp, so an extra with either of those
                // names would overwrite them.
                putDataProperties(obj, peopleEntry.getExtras());
                entriesJSON.put(obj);
            }
            result.put(ENTRIES_KEY, entriesJSON);
        } catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
}
