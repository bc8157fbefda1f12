/*
 * Names the five referral attributes: source, campaign, content, medium and term.
 */
package com.eltenix.analytics.external.analytics

enum class DTDReferralProperty {
    Source,
    Campaign,
    Content,
    Medium,
    Term
}
