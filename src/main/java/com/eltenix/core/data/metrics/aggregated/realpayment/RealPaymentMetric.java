package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.encoding.UrlUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Representing aggregated real payment events
 */
public final class RealPaymentMetric extends AggregatedMetric<RealPaymentMetric> {

    private static final long serialVersionUID = 1L;

    /**
     * Payments are grouped by product name, so one metric can carry several products, each with
     * its own list.
     */
    private HashMap<String, CopyOnWriteArrayList<RealPaymentData>> paymentsByName;

    /**
     * Starts with one product holding a single payment. The session id is captured at construction
     * time.
     */
    public RealPaymentMetric(String productName, String paymentId, float inAppPrice, String inAppCurrencyISOCode) {
        super("Real payment", "rp");

        RealPaymentData entry = new RealPaymentData(paymentId, inAppPrice, inAppCurrencyISOCode);
        entry.addRecordParameter("sessionId", SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId());

        paymentsByName = new HashMap<String, CopyOnWriteArrayList<RealPaymentData>>();
        paymentsByName.put(productName, new CopyOnWriteArrayList<RealPaymentData>());
        paymentsByName.get(productName).add(entry);
    }

    /**
     * Merges per product: lists for products already present are extended, and new products get
     * a new list. A null argument changes nothing.
     */
    @Override
    public boolean addEntry(RealPaymentMetric entry) {
        if (entry != null) {
            for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> it : entry.paymentsByName.entrySet()) {
                String productName = it.getKey();
                if (paymentsByName.get(productName) == null) {
                    paymentsByName.put(productName, new CopyOnWriteArrayList<RealPaymentData>());
                }
                paymentsByName.get(productName).addAll(it.getValue());
            }
        }
        return false;
    }

    /**
     * Applies only to payments held at the time of the call.
     */
    @Override
    public void addRecordParameter(String key, Object val) {
        for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> it : paymentsByName.entrySet()) {
            for (RealPaymentData entry : it.getValue()) {
                entry.addRecordParameter(key, val);
            }
        }
    }

    /**
     * Counts payments across all products; for example, products with 1 and 3 payments give 4.
     */
    @Override
    public int size() {
        int result = 0;
        for (CopyOnWriteArrayList<RealPaymentData> it : paymentsByName.values()) {
            result += it.size();
        }
        return result;
    }

    /**
     * Writes one object per product with the encoded name and its entries, where paymentId is
     * written as orderId. Product order follows HashMap iteration and is not fixed. Any exception
     * returns the partly built object.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        try {
            JSONArray jPaymentsByName = new JSONArray();

            for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> it : paymentsByName.entrySet()) {
                JSONObject jPayment = new JSONObject();
                jPayment.put("name", UrlUtils.encode(it.getKey(), "UTF-8"));

                JSONArray jEntries = new JSONArray();

                for (RealPaymentData entry : it.getValue()) {
                    JSONObject jEntry = new JSONObject();
                    jEntry.put("orderId", entry.getPaymentId());
                    jEntry.put("price", entry.getInAppPrice());
                    jEntry.put("currencyCode", entry.getInAppCurrencyISOCode());
                    jEntry.put("timestamp", entry.getTimestamp());

                    putDataProperties(jEntry, entry.getRecordParameters());

                    jEntries.put(jEntry);
                }

                jPayment.put("entries", jEntries);
                jPaymentsByName.put(jPayment);
            }

            result.put("entries", jPaymentsByName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
