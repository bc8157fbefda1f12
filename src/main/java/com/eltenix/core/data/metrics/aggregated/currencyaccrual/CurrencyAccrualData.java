/*
 * Holds one accrued currency amount, its creation time snapped down to a five-minute step, and a
 * count that starts at 1 and is raised only through increment.
 */
package com.eltenix.core.data.metrics.aggregated.currencyaccrual;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;

public final class CurrencyAccrualData implements Serializable {
    private static final long serialVersionUID = 0L;
    private float amount;
    private long timestamp;
    private int count;

    public CurrencyAccrualData(float amount) {
        this.amount = amount;
        // Rounded down to a five-minute bucket
        this.timestamp = DeviceUtils.getCurrentUnixTimeInMillis() / 300000L * 300000L;
        this.count = 1;
    }

    public float getAmount() {
        return this.amount;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int getCount() {
        return this.count;
    }

    public void increment(int count) {
        this.count += count;
    }
}
