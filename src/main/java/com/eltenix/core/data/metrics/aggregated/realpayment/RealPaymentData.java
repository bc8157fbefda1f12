/*
 * Holds one real-money payment with its id, price, currency code, creation time and a lazily
 * created map of extra record parameters. The id and currency are URL-encoded as UTF-8 once in the
 * constructor, so the getters return encoded text.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.encoding.UrlUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Representing data for a single real payment event
 */
public final class RealPaymentData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String paymentId;
    private float inAppPrice;
    private String inAppCurrencyISOCode;
    private long timestamp;
    private HashMap<String, Object> recordParameters;

    public RealPaymentData(String paymentId, float inAppPrice, String inAppCurrencyISOCode) {
        // All assignments share one try block: if encoding the id throws, price, currency and
        // timestamp keep their defaults, with timestamp 0, and the map stays null.
        try {
            this.paymentId = UrlUtils.encode(paymentId, "UTF-8");
            this.inAppPrice = inAppPrice;
            this.inAppCurrencyISOCode = UrlUtils.encode(inAppCurrencyISOCode, "UTF-8");
            this.timestamp = DeviceUtils.getCurrentUnixTimeInMillis();
            this.recordParameters = new HashMap<String, Object>();
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
        }
    }

    public String getPaymentId() {
        return paymentId;
    }

    public float getInAppPrice() {
        return inAppPrice;
    }

    public String getInAppCurrencyISOCode() {
        return inAppCurrencyISOCode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void addRecordParameter(String key, Object value) {
        // Creates the map when the constructor failed before making it; a repeated key replaces
        // the old value.
        if (recordParameters == null) {
            recordParameters = new HashMap<String, Object>();
        }
        recordParameters.put(key, value);
    }

    public HashMap<String, Object> getRecordParameters() {
        if (recordParameters == null) {
            recordParameters = new HashMap<String, Object>();
        }
        return recordParameters;
    }

}
