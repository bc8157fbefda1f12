/*
 * Builds a metric describing the installed app from the Android context. Package name, code
 * version and app version are always added, while the installation source is added only when
 * ApplicationUtils returns a non-null value; a null source leaves that key out.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.ApplicationUtils;

public final class ApplicationInfo extends Metric {

	private static final long serialVersionUID = 3534202138558134410L;

	public ApplicationInfo(Context context){
		super("ApplicationInfo", "ai");

        addParameter("bundleId", context.getPackageName());
        addParameter("codeVersion", ApplicationUtils.getCodeVersion(context));
        addParameter("appVersion", ApplicationUtils.getAppVersion(context));

        String installationSource;
        if ((installationSource = ApplicationUtils.getInstallationSource(context)) != null) {
            addParameter("installationSource", installationSource);
        }
	}
}
