/*
 * Facts about the installed app read from the PackageManager: version code, version name and the
 * package that installed it. A failed lookup gives 0 or null.
 */
package com.eltenix.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.eltenix.core.utils.log.CoreLog;

public class ApplicationUtils {

    public static long getCodeVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static String getInstallationSource(Context context) {
        try {
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            CoreLog.e("ElteNix", "Could not read the package info", e);
            return null;
        }
    }
}
