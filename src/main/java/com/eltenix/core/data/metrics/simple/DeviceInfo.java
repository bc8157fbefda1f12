/*
 * Collects device facts into a single metric named Device Info. Both constructors handle the
 * advertising values first and then call addDeviceParameters, which runs a fixed series of
 * helpers. Most helpers wrap their lookup in a try block and log failures through CoreLog, so one
 * failing lookup drops only its own key and the rest are still added. The one-argument constructor
 * gets the advertising id through a DeviceUtils callback instead of taking it as an argument.
 */
package com.eltenix.core.data.metrics.simple;

import identifiers.DeviceIdHelper;
import identifiers.OdinProvider;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.AdvertiserIdCallback;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.RootChecker;
import com.eltenix.core.utils.log.CoreLog;

public final class DeviceInfo extends Metric {

    private static final long serialVersionUID = 3L;

    /**
     * Adds the given advertising id as is, with no null or empty check, and adds no ad tracking
     * flag.
     */
    public DeviceInfo(Context context, String advertisingId) {
        super("Device Info", "di");

        addParameter("advertisingId", advertisingId);

        addDeviceParameters(context);
    }

    /**
     * The advertising values come from the callback whenever DeviceUtils invokes it, so they may
     * land before or after the device parameters depending on when that happens.
     */
    public DeviceInfo(Context context) {
        super("Device Info", "di");

        DeviceUtils.getAdvertiserID(context, new AdvertiserIdCallback() {
            @Override
            public void onResult(String advertisingId, boolean isLimitAdTrackingEnabled) {
                // A null or empty id is left out, but the ad tracking flag is added on every
                // callback.
                if (advertisingId != null && !advertisingId.equals("")) {
                    DeviceInfo.this.addParameter("advertisingId", advertisingId);
                }

                DeviceInfo.this.addParameter("isLimitAdTrackingEnabled", isLimitAdTrackingEnabled);
            }
        });

        addDeviceParameters(context);
    }

    /**
     * Keys are added in this order; the unguarded calls here, such as the Build release and the
     * manufacturer and model lookups, let an exception reach the constructor.
     */
    private void addDeviceParameters(Context context) {
        addSerialId();
        addParameter("deviceVersion", Build.VERSION.RELEASE);
        addScreenParameters(context);
        addParameter("deviceOS", "Android");
        addRootStatus();
        addMacWifi(context);
        addImei(context);
        addIdentifiers(context);
        addParameter("manufacturer", DeviceUtils.getManufacturer());
        addParameter("model", DeviceUtils.getModel());

        addParameter("timeZoneOffset", DeviceUtils.getTimeZoneOffset());
    }

    private void addSerialId(){
        try {
            String serialValue;
            // A null serial is skipped rather than stored.
            if ((serialValue = DeviceUtils.getSerialId()) != null)
                addParameter("serialId", serialValue);
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get serial number failed, message %s", e.getMessage()),  e);
        }
    }

    private void addScreenParameters(Context context){
        try {
            // The three screen values are tried separately, so a failed resolution lookup still
            // lets dpi and inches be added; resolution is written as x then y, e.g. a point of
            // (720, 1280) gives 720x1280.
            Point screen = DeviceUtils.getScreenResolutionSorted(context);
            addParameter("screenResolution", screen.x + "x" + screen.y);
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get device resolution failed, message %s", e.getMessage()), e);
        }

        try {
            addParameter("screenDpi", DeviceUtils.getScreenDpi(context));
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get device resolution failed, message %s", e.getMessage()), e);
        }

        try {
            addParameter("inch", DeviceUtils.getScreenInches(context));
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get device resolution failed, message %s", e.getMessage()), e);
        }
    }

    private void addRootStatus(){
        try {
            // Stored as the integer 1 or 0 rather than as a boolean.
            addParameter("isRooted", RootChecker.isDeviceRooted() ? 1 : 0);
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get is device rooted failed, message %s", e.getMessage()), e);
        }
    }

    private void addMacWifi(Context context){
        try {
            String macAddress;
            // Only a non-empty address is added.
            if (!(macAddress = com.eltenix.core.utils.DeviceInfo.getMacAddress(context)).equals("")) {
                addParameter("macWifi", macAddress);
            }
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get mac address failed, message %s", e.getMessage()), e);
        }
    }

    private void addImei(Context context){
        try {
            String imei;
            // Skipped when null or empty.
            if ((imei = com.eltenix.core.utils.DeviceInfo.getDeviceId(context)) != null && !imei.equals("")) {
                addParameter("imei", imei);
            }
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get IMEI failed, message %s", e.getMessage()),  e);
        }
    }

    /**
     * Each identifier has its own try block, so a failure in one does not stop the next; values
     * are added without a null or empty check.
     */
    private void addIdentifiers(Context context){
        String AndroidIdKey = "androidId";
        String OdinKey = "odin";
        String D2DUdidKey = "d2dUdid";

        try {
            addParameter(AndroidIdKey, DeviceUtils.getAndroidID(context));
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get ID failed, message %s", e.getMessage()), e);
        }

        try {
            addParameter(OdinKey, OdinProvider.getOdin(context));
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get ID failed, message %s", e.getMessage()), e);
        }

        try {
            addParameter(D2DUdidKey, DeviceIdHelper.getUdid(context));
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get ID failed, message %s", e.getMessage()), e);
        }
    }
}
