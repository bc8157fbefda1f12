/*
 * Reads device and network identifiers through Android system services, checking the matching
 * permission first and falling back to an empty string or 0 when it is not granted. Each method is
 * independent and stateless and takes only a Context.
 */
package com.eltenix.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    /**
     * This function return the Wi-Fi mac address of device,
     * or an empty string.
     */
    @SuppressLint("HardwareIds")
    public static String getMacAddress(Context context) {
        String res = "";

        // The permission is checked up front so that WifiManager is never queried without
        // ACCESS_WIFI_STATE.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            res = wifiInfo.getMacAddress();
        }

        // A null MAC from WifiInfo becomes an empty string, so callers always get a non-null value
        // here.
        return res == null ? "" : res;

    }

    /**
     * This function return Imei (getDeviceId) device
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId(Context context) {
        String res = "";

        if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            res = tm.getDeviceId();
        }

        // Unlike getMacAddress, a null from getDeviceId is passed through unchanged when the
        // permission is granted.
        return res;
    }

    /**
     * This function return network operator name
     */
    public static String getNetworkOperatorName(Context context) {
        String res = "";

        if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            res = tm.getNetworkOperatorName();
        }

        return res;
    }

    /**
     * This function return network operator
     */
    public static int getNetworkOperator(Context context) {
        // Returns 0 both when READ_PHONE_STATE is missing and when the operator string cannot be
        // parsed.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                // The operator string is parsed as a decimal number, e.g. "25001" becomes 25001.
                // An empty or non-numeric string makes parseInt throw, which leads to the 0 below.
                return Integer.parseInt(tm.getNetworkOperator());
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }
}
