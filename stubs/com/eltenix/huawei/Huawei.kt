/*
 * Stand-in for the phone vendor's mobile-services class (the real one ships with the vendor's
 * library, which is not available here). Only what the SDK calls: whether the vendor's services
 * are installed on the device.
 */
package com.eltenix.huawei

import android.content.Context
import android.content.pm.PackageManager

class Huawei(private val context: Context) {

    /**
     * True when the vendor's services package is installed.
     */
    fun isAvailable(): Boolean = try {
        context.packageManager.getPackageInfo("com.huawei.hwid", 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
