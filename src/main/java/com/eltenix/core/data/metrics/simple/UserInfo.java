/*
 * Gathers user-side facts into the User Info metric: locale, carrier name, network operator code
 * and the system http.agent property. The cross uid and registration time are added only when they
 * hold values. Each lookup helper catches and logs its own exception, so one failure drops only
 * its key.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.util.Locale;

public final class UserInfo extends Metric {

	private static final long serialVersionUID = 3534202138558134410L;

    /**
     * Uses the user udid from the SDKClient singleton as crossUid and 0 for registered, so this
     * form never adds a registered parameter.
     */
    public UserInfo(Context context) {
        this(context, SDKClient.getInstance().getUserUdid(), 0L);
    }

	public UserInfo(Context context, String crossUid, long registered){
		super("User Info", "ui");

        Locale locale;
        // A missing locale is stored as an empty string rather than skipped.
        addParameter("locale", ((locale = context.getResources().getConfiguration().locale) == null) ? "" : locale.toString());
        addCarrier(context);
        addNetworkOperator(context);
        addUserAgent();

        // crossUid is skipped when null or empty; registered is added only when positive.
        if (crossUid != null && !crossUid.equals(""))
        	addParameter("crossUid", crossUid);

        if (registered > 0L)
        	addParameter("registered", registered);
	}

    private void addCarrier(Context context) {
        try {
            String carrier;
            if (!(carrier = com.eltenix.core.utils.DeviceInfo.getNetworkOperatorName(context)).equals("")) {
                addParameter("carrier", carrier);
            }
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get carrier name failed, message %s", e.getMessage()), e);
        }
    }

    private void addNetworkOperator(Context context) {
        try {
            int networkOperator;
            // An operator code of 0 is treated as absent and not added.
            if ((networkOperator = com.eltenix.core.utils.DeviceInfo.getNetworkOperator(context)) != 0) {
                addParameter("networkOperator", networkOperator);
            }
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get network operator failed, message %s", e.getMessage()), e);
        }
    }

    private void addUserAgent(){
        try {
            addParameter("userAgent", System.getProperty("http.agent"));
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get user agent failed, message %s", e.getMessage()), e);
        }
    }
}
