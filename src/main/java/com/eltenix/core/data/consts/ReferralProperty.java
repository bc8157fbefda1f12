/*
 * Keys of the referral (install attribution) data; each is sent under its property name.
 */
package com.eltenix.core.data.consts;

public enum ReferralProperty {
    RFReferral("referral"),
    RFSource("source"),
    RFCampaign("campaign"),
    RFContent("content"),
    RFMedium("medium"),
    RFTerm("term");

    private final String propertyName;

    ReferralProperty(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
