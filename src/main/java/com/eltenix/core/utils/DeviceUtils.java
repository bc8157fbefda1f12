/*
 * Gathers device facts for the SDK: saved and live identifiers, screen geometry, clock and time
 * zone values, and build fields. getDeviceIDs reads the saved advertising and Android id pairs
 * from the SDK client's UsersStorages, then asks loadAdvertiserId for the live advertising id on
 * an AsyncTask, and in that callback picks the pair to report and what to write back to storage.
 * The static CurrentAdId and limitAdTracking fields cache the last successful fetch, so later
 * loads reuse it and getAdvertiserID() can answer without a lookup. Screen methods share
 * getRealScreenSize, which falls back to display metrics on older platform versions.
 */
package com.eltenix.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import identifiers.DeviceIdHelper;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.utils.log.CoreLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Date;
import java.util.TimeZone;

/**
 * Collect and provides information about device.
 */
public class DeviceUtils {
    /**
     * Tag for logger
     */
    public static final String TAG = "DeviceUtils";

    /**
     * Set only after a successful fetch in loadAdvertiserId; once non-null, later loads that pass
     * a callback answer from it instead of querying again.
     */
    public static String CurrentAdId;

    /**
     * Paired with CurrentAdId: written by setLimitAdTracking on a successful fetch and reported
     * alongside the cached id.
     */
    private static boolean limitAdTracking = false;

    /**
     * The result arrives through the callback as (primary id, secondary id); with a null callback
     * nothing is read, fetched or saved.
     */
    public static void getDeviceIDs(final Context context,final DeviceIdsCallback callback){
        if (callback == null) return;

        // When userStorages is null no saved ids are read and nothing is written back, so the
        // saved-id temporaries stay null.
        final UsersStorages userStorages = SDKClient.getInstance().getUsersStorages();
        final String androidIdCurrent = DeviceIdHelper.getDeviceId(context);

        String androidIdTemp = null;
        String oldAndroidIdTemp = null;
        String advIdTemp = null;
        String oldAdvIdTemp = null;
        // Each saved value is stored as "first:second" and split into a current part and a
        // previous part.
        if(userStorages != null){
            String[] advIds = getSavedAdvertisingIds(userStorages);
            advIdTemp = advIds[0];
            oldAdvIdTemp = advIds[1];

            String[] androidIds = getSavedUdidParts(userStorages);
            androidIdTemp = androidIds[0];
            oldAndroidIdTemp = androidIds[1];
        }

        // Final copies are needed because the anonymous callback below captures them.
        final String androidId = androidIdTemp;
        final String oldAndroidId = oldAndroidIdTemp;
        final String advId = advIdTemp;
        final String oldAdvId = oldAdvIdTemp;
        getAdvertiserID(context,new AdvertiserIdCallback(){

            @Override
            public void onResult(String advertisingId, boolean isLimitAdTrackingEnabled){
                // Example: nothing saved, fresh id "A", tracking not limited, so the last branch
                // stores bare "A" and reports ("A", androidIdCurrent).
                if(advId != null){
                    resolveAndSaveIds(advertisingId,advId,oldAdvId,callback,true,isLimitAdTrackingEnabled);
                }else if(advertisingId == null || isLimitAdTrackingEnabled){
                    if(androidId != null){
                        resolveAndSaveIds(androidIdCurrent,androidId,oldAndroidId,callback,false,isLimitAdTrackingEnabled);
                    }else{
                        // With no saved Android id, the current one is stored alone and reported
                        // with a null secondary id.
                        if(userStorages != null){
                            userStorages.setSavedUdids(androidIdCurrent);
                        }
                        callback.onResult(androidIdCurrent,null);
                    }
                }else{
                    if(userStorages != null){
                        userStorages.setSavedAdvertisingId(advertisingId);
                    }
                    callback.onResult(advertisingId,androidIdCurrent);
                }
            }

            /**
             * Resolve identifiers and save them when they changed
             * @param currentReferralId current referral identifier
             * @param oldReferralId old referral identifier
             * @param oldExtraId old extra identifier
             * @param isLimitedAdTrackingEnabled is limited ad tracking enabled
             */
            private void resolveAndSaveIds(String currentReferralId,String oldReferralId,String oldExtraId,DeviceIdsCallback callback,boolean isAdvertising,boolean isLimitedAdTrackingEnabled){
                // With all three inputs null this returns without invoking the callback.
                if(currentReferralId == null && oldReferralId == null && oldExtraId == null)
                    return;

                // The comparison base is the saved primary id, or the saved secondary one when the
                // primary is absent.
                String old = oldReferralId;
                if(old == null) old = oldExtraId;
                // For an advertising id with limited tracking, the fresh id is ignored and the
                // saved one is kept.
                if(currentReferralId == null || (isAdvertising && isLimitedAdTrackingEnabled)){
                    currentReferralId = old;
                }

                String adId;
                String androidIdLocal = null;

                // Unchanged id: saved "A:X" and fresh "A" report ("A", "X") and leave storage
                // untouched; saved "A" alone reports ("A", androidIdCurrent) for advertising ids
                // and ("A", null) otherwise.
                if(currentReferralId != null && currentReferralId.equals(old)){
                    if(oldExtraId != null){
                        adId = currentReferralId;
                        androidIdLocal = oldExtraId;
                    }else{
                        adId = currentReferralId;
                        if(isAdvertising){
                            androidIdLocal = androidIdCurrent;
                        }
                    }
                }else{
                    // Changed id: saved "A:X" and fresh "B" store "B:A" and report ("B", "A"), so
                    // the previous primary becomes the second part and only one earlier value is
                    // kept.
                    adId = currentReferralId;
                    androidIdLocal = old;
                    String idForSave = adId+":"+androidIdLocal;
                    if(userStorages != null){
                        if(isAdvertising){
                            userStorages.setSavedAdvertisingId(idForSave);
                        }else{
                            userStorages.setSavedUdids(idForSave);
                        }
                    }
                }
                callback.onResult(adId,androidIdLocal);
            }
        });
    }

    /**
     * Returns a two-slot array, primary then secondary, with null for any missing part or when
     * nothing is saved; userStorages must not be null.
     */
    public static String[] getSavedAdvertisingIds(UsersStorages userStorages){
        String value = userStorages.getSavedAdvertisingId();
        if(value != null){
            String[] parts = value.split(":");
            String advId = parts.length > 0 ? parts[0] : null;
            String androidId = parts.length > 1 ? parts[1] : null;
            return new String[]{advId,androidId};
        }

        return new String[]{null,null};
    }

    /**
     * Mirrors getSavedAdvertisingIds for the saved Android id pair.
     */
    private static String[] getSavedUdidParts(UsersStorages userStorages){
        String oldAndroidId = null;
        String androidId = null;
        String udids = userStorages.getSavedUdids();
        if(udids != null){
            // Index 0 is read by the caller as the primary id and index 1 as the previous one.
            String parts[] = udids.split(":");
            androidId = parts.length > 0 ? parts[0] : null;
            oldAndroidId = parts.length > 1 ? parts[1] : null;
        }

        return new String[]{androidId,oldAndroidId};
    }

    /**
     * Collect android ID
     *
     * @return ANDROID_ID
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Collect advertising ID
     *
     * @param context       the context
     * @param advertiserIdCallback the callback executed after advertising ID getting success
     */
    public static void getAdvertiserID(final Context context,AdvertiserIdCallback advertiserIdCallback) {
        // The callback may run on the caller's thread when the library is absent, or on the
        // AsyncTask's background thread otherwise.
        loadAdvertiserId(context,advertiserIdCallback);
    }

    /**
     * Returns null until a fetch in loadAdvertiserId has succeeded.
     */
    public static String getAdvertiserID() {
        return CurrentAdId;
    }

    /**
     * Load advertising ID
     *
     * @param context context
     */
    private static void loadAdvertiserId(final Context context,final AdvertiserIdCallback advertiserIdCallback) {
        try {
            // Probes for the Play services class so a missing library lands in the
            // ClassNotFoundException branch instead of failing inside the task.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            new AsyncTask<Void, Void, String>() {
                @Override
                public String doInBackground(Void... params) {
                    // The cached path needs a callback; with a null callback and a cached id the
                    // task queries the service again.
                    if (CurrentAdId != null && advertiserIdCallback != null) {
                        advertiserIdCallback.onResult(CurrentAdId, getLimitAdTracking());
                    }else{
                        String id = null;
                        try {
                            // getAdvertisingIdInfo blocks, which is why it runs inside
                            // doInBackground rather than on the caller's thread.
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            boolean isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                            id = adInfo.getId();
                            CurrentAdId = id;
                            setLimitAdTracking(isLimitAdTrackingEnabled);
                            if (advertiserIdCallback != null) {
                                advertiserIdCallback.onResult(id, isLimitAdTrackingEnabled);
                            }
                        } catch (final Exception ex) {
                            CoreLog.e("ElteNix","Error while get AdvertiserID : " + ex.getMessage());
                            if (advertiserIdCallback != null){
                                advertiserIdCallback.onResult(null, false);
                            }
                        } catch (final Error ex) {
                            CoreLog.e("ElteNix","Error while get AdvertiserID");
                            if (advertiserIdCallback != null){
                                advertiserIdCallback.onResult(null, false);
                            }
                        }
                        return id;
                    }
                    // The task's return value is not consumed, since no onPostExecute is
                    // overridden.
                    return null;
                }
            }.execute();
        } catch (ClassNotFoundException e) {
            // Without the library the callback fires synchronously with (null, false), which
            // getDeviceIDs treats like a missing advertising id.
            CoreLog.e("ElteNix","AdvertisingIdClient class not found. Please connect Google Play Services to your project.");
            if (advertiserIdCallback != null){
                advertiserIdCallback.onResult(null, false);
            }
        }
    }

    /**
     * Collect unix time
     *
     * @return current time
     */
    public static long getCurrentUnixTime() {
        // Integer division truncates toward zero, so 12345 ms becomes 12.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Collect time
     *
     * @return current time in millis
     */
    public static long getCurrentUnixTimeInMillis() {
        return System.currentTimeMillis();
    }
    /**
     * Collect DPI
     *
     * @param context the context
     * @return DPI
     */
    public static int getScreenDpi(Context context) {
        // Density is relative to the 160 dpi baseline, so a density of 2.0 gives 320.
        return (int) (context.getResources().getDisplayMetrics().density * 160.0F);
    }

    /**
     * Get screen resolution sorted
     *
     * @param context the Context
     * @return Point sorted screen resolution
     */
    public static Point getScreenResolutionSorted(Context context) {
        Point size = getRealScreenSize(context);
        // Puts the longer side first so orientation does not change the result: 1080x2340 gives
        // (2340, 1080).
        return new Point(Math.max(size.x, size.y), Math.min(size.x, size.y));
    }

    /**
     * Get real screen size
     *
     * @param context the Context
     * @return Point real screen resolution
     */
    private static Point getRealScreenSize(Context context) {
        Point point;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // getRealSize needs API 17 and includes system decoration areas; the metrics fallback may
        // report a smaller area.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            point = new Point();
            display.getRealSize(point);
        } else {
            point = getMetricsScreenSize(context);
        }
        return point;
    }

    /**
     * Get metrics screen size
     *
     * @param context the Context
     * @return Point metrics screen resolution
     */
    private static Point getMetricsScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Find screen diagonal
     *
     * @param context the Context
     * @return double diagonal
     */
    public static double getScreenInches(Context context) {
        double diagonalInches;
        Point point = getRealScreenSize(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixels divided by the physical dpi on each axis give inches: 1080/400 = 2.7 and 2340/400
        // = 5.85, so the diagonal is sqrt(7.29 + 34.2225) ≈ 6.443 before MathUtils.round with 2.
        double x = (double) point.x / dm.xdpi;
        double y = (double) point.y / dm.ydpi;
        diagonalInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));

        return MathUtils.round(diagonalInches, 2);
    }

    /**
     * Collect manufacturer device name
     *
     * @return {@link Build}.MANUFACTURER
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Collect model device name
     *
     * @return {@link Build}.MODEL
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Collect serial ID
     *
     * @return {@link Build}.SERIAL
     */
    @SuppressLint("HardwareIds")
    public static String getSerialId() {
        return Build.SERIAL;
    }

    /**
     * Collect device ID
     *
     * @return device ID
     */
    public static String getDeviceId(Context context) {
        // Same source that getDeviceIDs uses for the current Android id.
        return DeviceIdHelper.getDeviceId(context);
    }

    /**
     * Get time zone offset
     *
     * @return offset in seconds
     */
    public static int getTimeZoneOffset() {
        // getOffset returns milliseconds, including daylight saving at the current instant; a zone
        // three hours ahead of UTC yields 10800.
        return TimeZone.getDefault().getOffset((new Date()).getTime()) / 1000;
    }

     /**
     * Check limit of tracking
     *
     * @return true or false
     */
    public static boolean getLimitAdTracking() {
        return limitAdTracking;
    }

    /**
     * Set limit of tracking
     *
     * @param isLimitAdTrackingEnabled set limit tracking
     * @return true or false
     */
    public static boolean setLimitAdTracking(boolean isLimitAdTrackingEnabled) {
        // The assignment expression returns the value just stored.
        return limitAdTracking = isLimitAdTrackingEnabled;
    }
}
