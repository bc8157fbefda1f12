/*
 * Holds one SDK setup: the context and keys given through StorageHolderBuilder, plus the users and
 * network storages that loadStorages reads from disk and saveStorages writes back. loadStorages
 * must run before setupActiveUser, setTrackingAvailable or isTrackingAvailable, which use
 * usersStorages without a null check. isInitialized reports whether both storages are loaded and
 * guards sendMetrics. A pending user id and level supplied at build time are applied by
 * setupActiveUser once the storages exist.
 */
package com.eltenix.core.logic.init;

import android.content.Context;
import android.util.Log;

import com.eltenix.core.logic.DataStorage;
import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.InstallTracker;
import com.eltenix.core.utils.log.CoreLog;

import java.util.HashMap;

public class SdkCore {

    private final Context context;
    private UsersStorages usersStorages;
    private NetworkStorage networkStorage;
    private String appKey;
    private String secretKey;
    /**
     * Consumed by setupActiveUser. It is set to null after being applied to an empty users
     * storage, or to an empty string if it is still null when users already exist.
     */
    private String pendingUserId;
    private int pendingLevel = 0;

    private SdkCore(Context context) {
        this.context = context;
    }

    public boolean isInitialized() {
        return usersStorages != null && networkStorage != null;
    }

    public String getActiveUserId() {
        return usersStorages != null ? usersStorages.getActiveUserId() : null;
    }

    public String getAppKey() {
        return appKey;
    }

    public Context getContext() {
        return context;
    }

    public UsersStorages getUsersStorages() {
        return usersStorages;
    }

    public NetworkStorage getNetworkStorage() {
        return networkStorage;
    }

    public void sendMetrics() {
        if (isInitialized()) {
            usersStorages.sendMetrics(context, networkStorage);
        }
    }

    public int getMaxCustomEventParams() {
        // Falls back to 10 until a network storage is loaded or set.
        return networkStorage != null ? networkStorage.getCustomEventParamsCount() : 10;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * Loads the storages, then sets up the active user (see the order above).
     */
    public void init() {
        loadStorages();
        setupActiveUser();
    }

    /**
     * Pending metrics that trigger a send: the server's countForRequest.
     */
    public int getMetricsLimit() {
        return networkStorage.getSendCount();
    }

    /**
     * The device uid sent with metrics: the saved advertising id, else the device id.
     */
    public String getUdid() {
        String advertisingId = DeviceUtils.getSavedAdvertisingIds(usersStorages)[0];
        return advertisingId != null ? advertisingId : DeviceUtils.getDeviceId(context);
    }

    /**
     * Keeps a network storage that the server just gave on disk, with the users storages.
     */
    public void onNetworkStorageUpdated() {
        saveStorages();
    }

    public void setupActiveUser() {
        // Example: on a first run with no users, no pending id and pendingLevel 3, the second
        // branch calls setActiveUserId("", 3); with pendingLevel 0 the third branch passes only
        // the empty id.
        if (usersStorages.getUsersCount() == 0) {
            if (pendingUserId != null) {
                usersStorages.setActiveUserId(pendingUserId);
                usersStorages.updateCurrentLevel(pendingLevel);
                pendingUserId = null;
            } else if (pendingLevel != 0) {
                usersStorages.setActiveUserId("", pendingLevel);
            } else {
                usersStorages.setActiveUserId("");
            }
        } else {
            // When users already exist, a missing id becomes "" before updateActiveUserId, and
            // pendingLevel is passed even when it is 0.
            if (pendingUserId == null) {
                pendingUserId = "";
            }
            usersStorages.updateActiveUserId(pendingUserId);
            usersStorages.updateCurrentLevel(pendingLevel);
            usersStorages.getInfoIfNotExist();
        }

        usersStorages.clearNotClosedProgression();
        usersStorages.checkForChangeIds();

        // This only ever sets the new-install flag to true; a false result leaves the stored flag
        // untouched.
        if (InstallTracker.checkNewInstall(context)) {
            usersStorages.setNewInstall(true);
        }
    }

    public void setTrackingAvailable(boolean trackingAvailable) {
        usersStorages.setTrackingAvailable(trackingAvailable);
    }

    public boolean isTrackingAvailable() {
        return usersStorages.isTrackingAvailable();
    }

    public void loadStorages() {
        networkStorage = IOUtils.loadStorage(context, NetworkStorage.class, NetworkStorage.NAME, true);
        usersStorages = IOUtils.loadStorage(context, UsersStorages.class, UsersStorages.NAME, true);


        // Runs after usersStorages is loaded, because the migration writes the legacy user into
        // it.
        migrateLegacyStorage();
        int level = usersStorages.getLevel();
        String userId = usersStorages.getActiveUserId();
        HashMap<String, DataStorage> dataStorages = usersStorages.getUsersDataStorages();
        Boolean trackingAvailable = usersStorages.isTrackingAvailable();
        Log.e("[SDK1 Migration] userId", userId);
        Log.e("[SDK1 Migration] Storag", dataStorages.toString());
        Log.e("[SDK1 Migration] level", level+"");
        Log.e("[SDK1 Migration] Track", trackingAvailable.toString());


    }

    // Moves data from the legacy single-user storages into the users storages
    private void migrateLegacyStorage() {
        // Runs only while the legacy DataStorage file exists. Both legacy files are deleted at the
        // end, so later calls skip this block.
        if (IOUtils.isStorageExist(context, DataStorage.NAME)) {

            DataStorage dataStorage = IOUtils.loadDataStorage(context);
            MetricsStorage metricsStorage = IOUtils.loadStorage(context, MetricsStorage.class, MetricsStorage.NAME, true);
            // The legacy user id becomes the key for both storages and is also set on the metrics
            // storage, so the two stay consistent.
            String userId = dataStorage.getUserId();

            metricsStorage.setUserId(userId);
            metricsStorage.setLevel(dataStorage.getLevel(), null, false);


            usersStorages.putDataStorage(userId, dataStorage);
            usersStorages.putMetricsStorage(userId, metricsStorage);
            usersStorages.setSavedAdvertisingId(dataStorage.getSavedAdvertisingId());
            usersStorages.setSavedUdids(dataStorage.getSavedUdids());

            IOUtils.deleteStorage(context, DataStorage.NAME);
            IOUtils.deleteStorage(context, MetricsStorage.NAME);
        }
    }

    public void saveStorages() {
        try {
            IOUtils.saveStorage(context, networkStorage, NetworkStorage.NAME, true);
            IOUtils.saveStorage(context, usersStorages, UsersStorages.NAME, true);
        } catch (Exception ex) {
            CoreLog.d("ElteNix", ex.getMessage());
        }
    }

    public static class StorageHolderBuilder {
        /**
         * A single instance is mutated by every with* call, and build returns it without copying,
         * so later with* calls still change the built core.
         */
        private SdkCore holder;

        public StorageHolderBuilder(Context context) {
            holder = new SdkCore(context);
        }

        public StorageHolderBuilder withAppKey(String appKey) {
            holder.appKey = appKey;
            return this;
        }

        public StorageHolderBuilder withSecretKey(String secretKey) {
            holder.secretKey = secretKey;
            return this;
        }

        public StorageHolderBuilder withPendingUserId(String userId) {
            holder.pendingUserId = userId;
            return this;
        }

        public StorageHolderBuilder withPendingLevel(int level) {
            holder.pendingLevel = level;
            return this;
        }

        public SdkCore build() {
            return holder;
        }

    }

    public void setNetworkStorage(NetworkStorage networkStorage) {
        this.networkStorage = networkStorage;
    }
}
