/*
 * Aggregates in-game purchases under the "ip" metric code. Each instance starts with one purchase
 * stamped with the current session id, and addEntry folds other instances into its list. Record
 * parameters added afterwards are copied onto every purchase held at that moment, and toJSON
 * writes each purchase as one element of an "entries" array. The list is a CopyOnWriteArrayList,
 * so iterating in toJSON or addRecordParameter while another thread appends does not throw
 * ConcurrentModificationException.
 */
package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SDKClient;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents aggregated in-game purchase events
 */
public final class InGamePurchaseMetric extends AggregatedMetric<InGamePurchaseMetric> {
    private static final long serialVersionUID = 1L;

    public static final String PURCHASE_AMOUNT_KEY = "purchaseAmount";
    public static final String PURCHASE_PRICE_KEY = "purchasePrice";
    public static final String PURCHASE_PRICE_CURRENCY_KEY = "purchasePriceCurrency";
    public static final String PURCHASE_TYPE_KEY = "purchaseType";
    public static final String PURCHASE_ID_KEY = "purchaseId";

    public InGamePurchaseMetric(String purchaseId, String purchaseType, int purchaseAmount, float purchasePrice, String purchasePriceCurrency) {
        super("In Game Purchase", "ip");
        this.purchaseId = purchaseId;

        InGamePurchaseData entry = new InGamePurchaseData(purchaseId, purchaseType, purchaseAmount, purchasePrice, purchasePriceCurrency);
        // The session id is read at construction, so a purchase keeps the session it was created
        // in even after it is merged into another metric.
        entry.addRecordParameter("sessionId", SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId());
        purchases = new CopyOnWriteArrayList<InGamePurchaseData>();
        purchases.add(entry);
    }

    private CopyOnWriteArrayList<InGamePurchaseData> purchases;

    /**
     * Kept unencoded, unlike the copy inside InGamePurchaseData, and never changed by addEntry, so
     * after merging it still names the first purchase.
     */
    private String purchaseId;

    @Override
    public int size() {
        return purchases.size();
    }

    @Override
    public boolean addEntry(InGamePurchaseMetric entry) {
        // Appends the other metric's purchase objects themselves, so both metrics then share them;
        // a null argument returns false and changes nothing.
        if (entry != null) {
            purchases.addAll(entry.purchases);
            return true;
        }
        return false;
    }

    @Override
    public void addRecordParameter(String key, Object val) {
        // Only purchases present now get the parameter; entries merged in later do not.
        for (InGamePurchaseData entry : purchases) {
            entry.addRecordParameter(key, val);
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            JSONArray jPurchases = new JSONArray();
            for (InGamePurchaseData igpData : purchases) {
                JSONObject jPurchase = new JSONObject();
                jPurchase.put(PURCHASE_ID_KEY, igpData.getPurchaseId());
                jPurchase.put(PURCHASE_AMOUNT_KEY, igpData.getPurchaseAmount());
                jPurchase.put(PURCHASE_PRICE_CURRENCY_KEY, igpData.getPurchasePriceCurrency());
                jPurchase.put(PURCHASE_PRICE_KEY, igpData.getPurchasePrice());
                jPurchase.put(PURCHASE_TYPE_KEY, igpData.getPurchaseType());
                jPurchase.put("timestamp", igpData.getTimestamp());

                putDataProperties(jPurchase, igpData.getRecordParameters());
                jPurchases.put(jPurchase);
            }

            result.put("entries", jPurchases);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getPurchaseId() {
        return purchaseId;
    }


}
