/*
 * Referral metric built from a map of ReferralProperty values, each stored under the property's
 * own name. Its JSON holds only those referral fields that are present, plus the timestamp.
 */
package com.eltenix.core.data.metrics;

import com.eltenix.core.data.consts.ReferralProperty;
import com.eltenix.core.utils.encoding.UrlUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReferralMetric extends Metric {

    private static final long serialVersionUID = 0L;

    public final static String METRIC_NAME = "Referral";

    public ReferralMetric(HashMap<ReferralProperty, String> parameters) {
        super(METRIC_NAME, MetricConsts.Referral);
        for (Map.Entry<ReferralProperty, String> entry : parameters.entrySet()) {
            // Each value is normalized here and again inside addParameter, so a string passes
            // through normalize twice.
            addParameter(entry.getKey().getPropertyName(), UrlUtils.normalize(entry.getValue(), "UTF-8"));
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            // Fixed field order. Absent properties are skipped, and any other stored parameter,
            // such as a session id, is never emitted.
            addValueIfConsist(ReferralProperty.RFReferral.getPropertyName(), result);
            addValueIfConsist(ReferralProperty.RFSource.getPropertyName(), result);
            addValueIfConsist(ReferralProperty.RFCampaign.getPropertyName(), result);
            addValueIfConsist(ReferralProperty.RFContent.getPropertyName(), result);
            addValueIfConsist(ReferralProperty.RFMedium.getPropertyName(), result);
            addValueIfConsist(ReferralProperty.RFTerm.getPropertyName(), result);
            // Written unconditionally, because Metric's constructor always stores the timestamp.
            result.put(Metric.TIMESTAMP_KEY, getParameter(Metric.TIMESTAMP_KEY));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
