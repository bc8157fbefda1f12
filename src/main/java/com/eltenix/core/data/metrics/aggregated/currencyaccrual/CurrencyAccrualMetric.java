/*
 * Gathers accruals per currency name so that equal amounts in the same five-minute step collapse
 * into one counted entry. Each metric starts from a single accrual. addEntry folds another
 * metric's entries in, either by adopting an unseen currency's entries or by matching on amount
 * and time. toJSON writes one object per currency listing each entry's total amount, time and
 * count.
 */
package com.eltenix.core.data.metrics.aggregated.currencyaccrual;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.utils.encoding.UrlUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CurrencyAccrualMetric extends AggregatedMetric<CurrencyAccrualMetric> {
    private static final long serialVersionUID = 5L;
    /**
     * Keys are raw currency names; they are encoded only when written to JSON.
     */
    private HashMap<String, CopyOnWriteArrayList<CurrencyAccrualData>> accrualsByName;

    public CurrencyAccrualMetric() {
        super("Currency Accrual", "ca");
    }

    /**
     * Starts with one currency holding one entry of count 1, timestamped at construction.
     */
    public CurrencyAccrualMetric(float amount, String currencyName) {
        super("Currency Accrual", "ca");
        this.accrualsByName = new HashMap<>();
        this.accrualsByName.put(currencyName, new CopyOnWriteArrayList<>());
        this.accrualsByName.get(currencyName).add(new CurrencyAccrualData(amount));
    }

    @Override
    public int size() {
        // Counts stored entries, not merges: an entry whose count is 3 adds 1 here.
        int count = 0;

        for (Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> entry : this.accrualsByName.entrySet()) {
            count += entry.getValue().size();
        }

        return count;
    }

    @Override
    public boolean addEntry(CurrencyAccrualMetric currencyAccrualMetric) {
        if (currencyAccrualMetric != null) {
            for (Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> entry : currencyAccrualMetric.accrualsByName.entrySet()) {
                String currencyName = entry.getKey();
                // An unseen currency gets a new list holding the incoming entry objects
                // themselves, so later increments on them here also show in the other metric.
                if (this.accrualsByName.get(currencyName) == null) {
                    this.accrualsByName.put(currencyName, new CopyOnWriteArrayList<>());
                    this.accrualsByName.get(currencyName).addAll(entry.getValue());
                    continue;
                }

                // Example: stored (2.5, T, count 1) and incoming (2.5, T, count 2) become one
                // stored entry with count 3, while an incoming 2.5 at another step is appended.
                for (CurrencyAccrualData data : entry.getValue()) {
                    boolean found = false;

                    for (CurrencyAccrualData storedData : this.accrualsByName.get(currencyName)) {
                        // Amounts are compared exactly as floats; a match raises the stored count
                        // by the incoming count instead of adding a new entry.
                        if (storedData.getAmount() == data.getAmount() && storedData.getTimestamp() == data.getTimestamp()) {
                            storedData.increment(data.getCount());
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        this.accrualsByName.get(currencyName).add(data);
                    }
                }
            }
        }

        return currencyAccrualMetric != null;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        try {
            JSONArray entries = new JSONArray();

            for (Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> entry : this.accrualsByName.entrySet()) {
                JSONObject currencyObject = new JSONObject();
                JSONArray array = new JSONArray();
                currencyObject.put("name", UrlUtils.encode(entry.getKey(), "UTF-8"));

                for (CurrencyAccrualData entryData : entry.getValue()) {
                    JSONObject dataObject = new JSONObject();
                    // The stored amount is per accrual, so the total is amount times count: 2.5
                    // with count 3 is written as 7.5.
                    dataObject.put("amount", entryData.getAmount() * entryData.getCount());
                    dataObject.put("timestamp", entryData.getTimestamp());
                    dataObject.put("count", entryData.getCount());
                    array.put(dataObject);
                }

                currencyObject.put("entries", array);
                entries.put(currencyObject);
            }

            result.put("entries", entries);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
