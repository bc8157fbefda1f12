/*
 * Metric carrying only whether tracking is allowed, as a boolean parameter.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

public class TrackingStatus extends Metric {

    public TrackingStatus(boolean isTrackingAllowed){
        super("Tracking Status", "ts");

        addParameter("isTrackingAllowed", isTrackingAllowed);
    }
}
