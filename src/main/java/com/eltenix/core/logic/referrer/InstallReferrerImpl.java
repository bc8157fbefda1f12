/*
 * Reads the utm_* pairs of a decoded install referrer ("utm_source=a&utm_medium=b") into
 * ReferralProperty values; other pairs are ignored.
 */
package com.eltenix.core.logic.referrer;

import com.eltenix.core.data.consts.ReferralProperty;

import java.util.HashMap;

public class InstallReferrerImpl implements ReferrerParser {

    @Override
    public HashMap<ReferralProperty, String> parseReferrer(String referrer) {
        HashMap<ReferralProperty, String> result = new HashMap<>();
        // A null referrer gives an empty map rather than an error.
        if (referrer == null) {
            return result;
        }
        for (String pair : referrer.split("&")) {
            int eq = pair.indexOf('=');
            // Skips pairs with no '=', an empty key or an empty value: "utm_source=", "=x" and
            // "utm_term" all drop out.
            if (eq <= 0 || eq == pair.length() - 1) {
                continue;
            }
            // Only the first '=' splits, so "utm_content=a=b" keeps "a=b" as the value; a repeated
            // key keeps its last value because put overwrites.
            ReferralProperty property = propertyOf(pair.substring(0, eq));
            if (property != null) {
                result.put(property, pair.substring(eq + 1));
            }
        }
        return result;
    }

    private static ReferralProperty propertyOf(String key) {
        // Keys match case-sensitively, so "UTM_SOURCE" maps to null and its pair is ignored.
        switch (key) {
            case "utm_source": return ReferralProperty.RFSource;
            case "utm_medium": return ReferralProperty.RFMedium;
            case "utm_campaign": return ReferralProperty.RFCampaign;
            case "utm_content": return ReferralProperty.RFContent;
            case "utm_term": return ReferralProperty.RFTerm;
            default: return null;
        }
    }
}
