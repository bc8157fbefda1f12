/*
 * Holds one in-game purchase with its id, type, quantity, price, currency, creation time and a map
 * of extra record parameters that callers attach later. The constructor URL-encodes the three
 * string fields once, so any reader, such as a JSON writer, gets encoded text from the getters.
 * The extra-parameter map is created lazily if the constructor never set it.
 */
package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.encoding.UrlUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Represents data for a single in-game purchase event
 */
public final class InGamePurchaseData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stored URL-encoded as UTF-8, like purchaseType and purchasePriceCurrency, and left null if
     * encoding failed before it was set.
     */
    private String purchaseId;
    private String purchaseType;
    private int purchaseAmount;
    private float purchasePrice;
    private String purchasePriceCurrency;
    /**
     * Milliseconds since the Unix epoch, taken when the object is built.
     */
    private long timestamp;
    private HashMap<String, Object> recordParameters;

    /**
     * Strings are stored already UTF-8 encoded by UrlUtils.encode, so the getters return encoded
     * values. If encoding throws, the error is logged and the fields not yet set keep their
     * defaults.
     */
    public InGamePurchaseData(String purchaseId, String purchaseType, int purchaseAmount, float purchasePrice, String purchasePriceCurrency) {
        try {
            this.purchaseId = UrlUtils.encode(purchaseId, "UTF-8");
            this.purchaseType = UrlUtils.encode(purchaseType, "UTF-8");
            this.purchaseAmount = purchaseAmount;
            this.purchasePrice = purchasePrice;
            this.purchasePriceCurrency = UrlUtils.encode(purchasePriceCurrency, "UTF-8");
            this.recordParameters = new HashMap<String, Object>();
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
        }
        // Set outside the try block, so every instance gets a creation time even when encoding
        // failed.
        this.timestamp = DeviceUtils.getCurrentUnixTimeInMillis();
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPurchaseType() {
        return purchaseType;
    }

    public int getPurchaseAmount() {
        return purchaseAmount;
    }

    public float getPurchasePrice() {
        return purchasePrice;
    }

    public String getPurchasePriceCurrency() {
        return purchasePriceCurrency;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void addRecordParameter(String key, Object val) {
        // The map is recreated here because a failed constructor leaves it null; a repeated key
        // replaces the earlier value.
        if (recordParameters == null) {
            recordParameters = new HashMap<String, Object>();
        }
        recordParameters.put(key, val);
    }

    /**
     * Returns the field itself, so changes the caller makes to the map show up in later reads.
     */
    public HashMap<String, Object> getRecordParameters() {
        if (recordParameters == null) {
            recordParameters = new HashMap<String, Object>();
        }
        return recordParameters;
    }
}
