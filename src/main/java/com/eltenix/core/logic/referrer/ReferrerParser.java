/*
 * Turns a decoded referrer string into values keyed by ReferralProperty.
 */
package com.eltenix.core.logic.referrer;

import com.eltenix.core.data.consts.ReferralProperty;

import java.util.HashMap;

interface ReferrerParser {
    HashMap<ReferralProperty, String> parseReferrer(String referrer);
}
