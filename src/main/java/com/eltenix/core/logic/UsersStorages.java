/*
 * Keeps per-user analytics state in two maps keyed by user id: a DataStorage with level, ids,
 * times and queued batches, and a MetricsStorage holding the batch being built. The empty string
 * key stands for the anonymous user. When a new named id is activated, the anonymous storages are
 * moved to it, and missing ids are filled with the advertiser id or the device id. Metrics reach
 * the active user's batch through trackMetric. sendMetrics swaps in a fresh batch, queues the old
 * one and passes every queued batch to ServerClient, which returns failures through
 * addPendingMetrics. Session starts and engagement time are derived from the stored activity and
 * engagement times.
 */
package com.eltenix.core.logic;

import android.content.Context;

import androidx.annotation.NonNull;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.people.AggregatedMetricsData;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEventMetric;
import com.eltenix.core.data.metrics.simple.ApplicationInfo;
import com.eltenix.core.data.metrics.simple.DeviceInfo;
import com.eltenix.core.data.metrics.simple.SessionStart;
import com.eltenix.core.data.metrics.simple.UserEngagement;
import com.eltenix.core.data.metrics.simple.UserInfo;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.social.BirthdayParser;
import com.eltenix.core.utils.social.ProfileCallback;
import com.eltenix.core.utils.social.UserProfileManager;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UsersStorages implements Serializable {
	public static final String NAME = "UsersStorages";
    private static final long serialVersionUID = 5L;

	/**
	 * Keyed by user id, with "" for the anonymous user; ensureUserStorages, migrateDefaultUser and
	 * renameUser keep the entries of both maps aligned.
	 */
	private HashMap<String, DataStorage> dataStorages;
	/**
	 * Checked for null and recreated before use in several places.
	 */
	private HashMap<String, MetricsStorage> metricsStorages;

	/**
	 * Null until first set; most accessors turn null into "", the anonymous user.
	 */
	private String activeUserId;

	private String savedAdvertisingId;

	private String savedUdids;

	/**
	 * Static, so it is shared by every instance; closeSession sets it back to true.
	 */
	public static boolean sessionNotWasRun = true;

	public UsersStorages() {
		dataStorages = new HashMap<String, DataStorage>();
		metricsStorages = new HashMap<String, MetricsStorage>();
		trackingState = TrackingState.AVAILABLE;
	}

	/**
	 * Transient, so it is not serialized and reads false after the object is restored.
	 */
	private transient boolean newInstall;

    /**
     * Holds a TrackingState constant; it is not transient, so a disabled state is serialized with
     * the rest.
     */
    private int trackingState;

	public HashMap<String, DataStorage> getUsersDataStorages() {
		return dataStorages;
	}

	/**
	 * A level of 0 is ignored, so it cannot overwrite a stored level.
	 */
	public void updateCurrentLevel(int level) {
		if (level != 0) {
			getDataStorage().setLevel(level);
		}
	}

	public void setActiveUserId(String activeUserId) {
		// No switch happens if an id is already active and the new one matches it ignoring case,
		// or is null. Ids are rechecked, and only in the null case are user info and the profile
		// sent again.
		if (this.activeUserId != null && (this.activeUserId.equalsIgnoreCase(activeUserId) || activeUserId == null)) {
			checkForChangeIds();
			if (!this.activeUserId.equalsIgnoreCase(activeUserId)) {
				getInfoIfNotExist();
			}
			return;
		}
		// A null id reaches this point only when no id was active yet, and it becomes the
		// anonymous id.
		if (activeUserId == null) {
			activeUserId = "";
		}
		this.activeUserId = activeUserId;
		// The anonymous user's data moves to the new id only when that id has no storage yet; a
		// known id keeps its own data and the anonymous entries stay.
		if (dataStorages.get("") != null && dataStorages.get(activeUserId) == null) {
			migrateDefaultUser(activeUserId);
		}
		ensureUserStorages(activeUserId);
		CoreLog.i("ElteNix", "Set active userId to " + activeUserId);

		DataStorage dataStorage = dataStorages.get(this.activeUserId);
		if (dataStorage == null) {
			dataStorage = new DataStorage();
			dataStorages.put(this.activeUserId, dataStorage);
		}
		// The anonymous user never gets an install time here; a named user gets the current time
		// on its first activation.
		if (dataStorage.getInstallTime() == 0L && !this.activeUserId.equals(""))
			dataStorage.setInstallTime(DeviceUtils.getCurrentUnixTimeInMillis());
		checkForChangeIds();
		sendUserInfo();
	}

	/**
	 * Same flow as the one-argument overload, but it also stores the level; on the early-return
	 * path the level is not applied.
	 */
	public void setActiveUserId(String activeUserId, int level) {
		if (this.activeUserId != null && (this.activeUserId.equalsIgnoreCase(activeUserId) || activeUserId == null)) {
			checkForChangeIds();
			if (!this.activeUserId.equalsIgnoreCase(activeUserId)) {
				getInfoIfNotExist();
			}
			return;
		}
		if (activeUserId == null) {
			activeUserId = "";
		}
		this.activeUserId = activeUserId;
		if (dataStorages.get("") != null && dataStorages.get(activeUserId) == null) {
			migrateDefaultUser(activeUserId);
		}
		ensureUserStorages(activeUserId);
		CoreLog.i("ElteNix", "Set active userId to " + activeUserId);

		DataStorage dataStorage = dataStorages.get(this.activeUserId);
		if (dataStorage == null) {
			dataStorage = new DataStorage();
			dataStorage.setLevel(level);
			dataStorages.put(this.activeUserId, dataStorage);
		} else {
			dataStorage.setLevel(level);
		}
		if (dataStorage.getInstallTime() == 0L && !this.activeUserId.equals(""))
			dataStorage.setInstallTime(DeviceUtils.getCurrentUnixTimeInMillis());
		checkForChangeIds();
		sendUserInfo();
	}

	public void checkForChangeIds() {
		// Only the anonymous user follows the advertiser id. If DeviceUtils.CurrentAdId differs,
		// ignoring case, from the stored id, the old id becomes the previous id on both storages
		// and buffered events are sent; a null on either side changes nothing.
		if (!"".equals(activeUserId)) {
			return;
		}
		DataStorage dataStorage = getDataStorage();
		MetricsStorage metricsStorage = getMetricsStorage();

		String prevUserId = dataStorage.getUserId();

		String currentAdId = DeviceUtils.CurrentAdId;
		if (currentAdId != null && prevUserId != null && !prevUserId.equalsIgnoreCase(currentAdId)) {
			dataStorage.setUserId(currentAdId);
			metricsStorage.setUserId(currentAdId);
			dataStorage.setPrevUserId(prevUserId);
			metricsStorage.setPrevUserId(prevUserId);
			SDKClient.getInstance().sendBufferedEvents();
		}
	}

	public void getInfoIfNotExist() {
		sendUserInfo();
		fetchUserProfile();
	}

	public boolean hasUserId(String userId) {
		// Searches every user's data storage, not only the active user's.
		for (DataStorage dataStorage : dataStorages.values()) {
			if (dataStorage.hasUserId(userId)) {
				return true;
			}
		}
		return false;
	}

	public boolean track(Metric metric) {
		return trackMetric(metric, getLevel());
	}

	public void updateSession() {
		DataStorage dataStorage = getDataStorage();
		NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();

		long lastSessionTimeInSecond = dataStorage.getLastActivityTime();
		long currentSessionTimeInSecond = DeviceUtils.getCurrentUnixTime();
		long currentSessionTimeInMilliseconds = DeviceUtils.getCurrentUnixTimeInMillis();

		// The activity time is updated whether or not a new session starts.
		if (isSessionExpired(currentSessionTimeInSecond, lastSessionTimeInSecond, networkStorage.getSessionTimeout())) {
			startSession(currentSessionTimeInMilliseconds);
		}

		dataStorage.setLastActivityTime(currentSessionTimeInSecond);
	}

	public void closeSession() {
		DataStorage dataStorage = getDataStorage();
		long oldSessionTime = dataStorage.getLastEngagementTime();
		long currentSessionTimeInSecond = DeviceUtils.getCurrentUnixTime();
		// Engagement is the whole seconds since the last engagement mark, sent in milliseconds.
		// Zero or negative values are dropped by sendUserEngagement.
		long userEngagementTime = (currentSessionTimeInSecond - oldSessionTime) * 1000;
		sendUserEngagement(userEngagementTime);
		dataStorage.setLastEngagementTime(currentSessionTimeInSecond);
        sessionNotWasRun = true;
	}

	public void sendUserEngagement(long userEngagementTime) {
		if (userEngagementTime > 0) {
			track(new UserEngagement(userEngagementTime));
		}
	}

	/**
	 * Goes straight to the active batch rather than through trackMetric, and only when the data
	 * storage allows resource tracking.
	 */
	public void trackResourceSpent(int level, int amount, String currency) {
		DataStorage dataStorage = getDataStorage();
		MetricsStorage metricsStorage = getMetricsStorage();
		if(dataStorage != null && dataStorage.canTrackResources()) {
			metricsStorage.addSpent(level, amount, currency);
		}
	}

	public void trackResourceGained(int level, int amount, String currency) {
		DataStorage dataStorage = getDataStorage();
		MetricsStorage metricsStorage = getMetricsStorage();
		if(dataStorage != null && dataStorage.canTrackResources()) {
			metricsStorage.addEarned(level, amount, currency);
		}
	}

	public void trackResourceEarned(int level, int amount, String currency) {
		DataStorage dataStorage = getDataStorage();
		MetricsStorage metricsStorage = getMetricsStorage();
		if(dataStorage != null && dataStorage.canTrackResources()) {
			metricsStorage.addBought(level, amount, currency);
		}
	}

	public void setNewInstall(boolean newInstall) {
		this.newInstall = newInstall;
	}

	/**
	 * Unlike setActiveUserId, this only replaces the id: nothing is created or migrated and no
	 * user info is sent. An empty id is ignored, and a null one throws on equals.
	 */
	public void updateActiveUserId(String activeUserId) {
		if(!activeUserId.equals("")) {
			this.activeUserId = activeUserId;
		}
	}

	public String getActiveUserId() {
		return activeUserId;
	}

	/**
	 * Checks the step against the ids recorded by setSessionCount.
	 */
	public boolean isLevelCompleted(int tutorialStep) {
		DataStorage dataStorage = getDataStorage();
		return dataStorage.containsSessionId(tutorialStep);
	}

	public int getLevel() {
		if (activeUserId == null) {
			activeUserId = "";
		}

        // Creates any missing storages for the active id first, so the level lookup always has a
        // data storage to read.
        if (dataStorages.get(activeUserId) == null) {
            ensureUserStorages(activeUserId);
        }

		return getDataStorage().getLevel();
	}

	/**
	 * Counts the current batch, the batches queued on the data storage and the player preferences
	 * flag value; sendMetrics does nothing while this is zero.
	 */
	public int getPendingMetricsCount() {
		if (activeUserId != null) {
			DataStorage dataStorage = getDataStorage();
			MetricsStorage metricsStorage = getMetricsStorage();
			int pendingMetricStorageCount = dataStorage.getPendingMetricsStorageCount();
			int bufferedMetricsCount = dataStorage.getPlayerPreferencesFlag();
			return metricsStorage.size() + pendingMetricStorageCount + bufferedMetricsCount;
		}
		return 0;
	}

	public void setSessionCount(int tutorialStep) {
		getDataStorage().addSessionId(tutorialStep);
	}

	public String getSavedAdvertisingId() {
		return savedAdvertisingId;
	}

	public String getSavedUdids() {
		return savedUdids;
	}

	public void setSavedAdvertisingId(String savedAdvertisingId) {
		this.savedAdvertisingId = savedAdvertisingId;
	}

	public void setSavedUdids(String savedUdids) {
		this.savedUdids = savedUdids;
	}

	/**
	 * Fills a missing user id through resolveUserId. For a named user, a missing previous id is
	 * filled with the advertiser id or device id.
	 */
	public void putDataStorage(String userId, DataStorage dataStorage){
		if(userId == null)
            userId = "";

		if(dataStorage.getUserId() == null || dataStorage.getUserId().length() == 0) {
			dataStorage.setUserId(resolveUserId(userId));
		}

		String prevUserId = dataStorage.getPrevUserId();
		if(userId.length() > 0 && (prevUserId == null || prevUserId.length() == 0)) {
			dataStorage.setPrevUserId(resolveUserId(null));
		}

		dataStorages.put(userId,dataStorage);
	}

	public void putMetricsStorage(String userId, MetricsStorage metricsStorage){
		if(userId == null)
            userId = "";

		if(metricsStorage.getUserId() == null || metricsStorage.getUserId().length() == 0) {
			metricsStorage.setUserId(resolveUserId(userId));
		}

		String prevUserId = metricsStorage.getPrevUserId();
		if(userId.length() > 0 && (prevUserId == null || prevUserId.length() == 0)) {
			metricsStorage.setPrevUserId(resolveUserId(null));
		}
		metricsStorages.put(userId,metricsStorage);
	}

	public void applyLevelSettings(int level, HashMap<String, Integer> levelSettings, boolean isPreviousCompleted) {
		DataStorage dataStorage = getDataStorage();
		dataStorage.setLevelSettingsApplied(true);
		dataStorage.setLevel(level);
		getMetricsStorage().setLevel(level, levelSettings, isPreviousCompleted);
	}

	public void changeLevel(int level) {
		ensureUserStorages(activeUserId);
		
		DataStorage dataStorage = getDataStorage();
		MetricsStorage metricsStorage = getMetricsStorage();

		// The comparison runs before the new level is stored. A different level clears the current
		// batch and marks settings unapplied, while the same level keeps the batch.
		if (getLevel() != level) {
			getMetricsStorage().resetAll();
			dataStorage.setLevelSettingsApplied(false);
		}

		dataStorage.setLevel(level);
		metricsStorage.setLevel(level, null, false);
		CoreLog.i("ElteNix", "Set level " + level + " on user '" + activeUserId + "'");
	}

	public void renameUser(String user, String newUserId) {
		// Both storages move from user to newUserId, and the old stored id becomes the previous
		// id. Any storages already under newUserId are overwritten by the put.
		DataStorage dataUser = dataStorages.get(user);
		MetricsStorage metricsUser = metricsStorages.get(user);

		if (dataUser != null) {
			dataStorages.remove(user);
			dataStorages.put(newUserId, dataUser);
			dataUser.setPrevUserId(dataUser.getUserId());
			dataUser.setUserId(newUserId);
			if (dataUser.getInstallTime() == 0L) {
				dataUser.setInstallTime(DeviceUtils.getCurrentUnixTimeInMillis());
			}
		}

		if (metricsUser != null) {
			metricsStorages.remove(user);
			metricsStorages.put(newUserId, metricsUser);
			metricsUser.setPrevUserId(metricsUser.getUserId());
			metricsUser.setUserId(newUserId);
		}

		if (user.equals(activeUserId)) {
			activeUserId = newUserId;
		}

		// User info is tracked only when a data storage existed and a context is available; the
		// level comes from whichever user is active after the rename.
		if (dataUser != null) {
			Context context = SDKClient.getInstance().getContext();
			if (context != null) {
				trackMetric(new UserInfo(context, newUserId,
						dataUser.getInstallTime()),
						getDataStorage().getLevel());
				SDKClient.getInstance().sendBufferedEvents();
				CoreLog.i("ElteNix", "User '" + user + "' renamed to '" + newUserId + "'");
			}
		}
	}

	/**
	 * Never returns null: a missing entry for the active id, or for "" when none is set, is
	 * created and stored.
	 */
	public DataStorage getDataStorage() {
		if (activeUserId == null) {
			activeUserId = "";
		}

		DataStorage dataStorage = dataStorages.get(activeUserId);
		if (dataStorage == null) {
			dataStorage = new DataStorage();
			dataStorages.put(activeUserId, dataStorage);
		}
		return dataStorage;
	}

	public boolean isNewInstall() {
		return newInstall;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("ActiveUserId: ").append(activeUserId);
		for (Map.Entry<String, DataStorage> entry : dataStorages.entrySet()) {
			stringBuilder.append("\n\t").append("DataStorage: ");
			stringBuilder.append("\n\t\t").append(entry.getValue().toString());
		}
		return stringBuilder.toString();
	}

	/**
	 * Reports 0 before any user has been activated, even when storages were loaded.
	 */
	public int getUsersCount(){
		if(activeUserId == null)
			return 0;
		return dataStorages.size();
	}

	/**
	 * createMetricsStorageForUser swaps in a fresh batch and returns the old one. Aggregated
	 * player preferences are appended to it, it is queued on the data storage, and drainMetrics
	 * hands every queued batch to ServerClient.
	 */
	public void sendMetrics(Context context, NetworkStorage networkStorage) {
		if (getPendingMetricsCount() > 0) {
			DataStorage dataStorage = getDataStorage();
			MetricsStorage metricsStorage = createMetricsStorageForUser();

			try {
				AggregatedMetricsData aggregatedDataCopy = getDataStorage().getPlayerPreferences().buildMetric();
				if (aggregatedDataCopy != null) {
					metricsStorage.addMetricWithProgress(getLevel(), aggregatedDataCopy, dataStorage.getProgress());
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			dataStorage.addMetric(metricsStorage);

			try {
				ServerClient.sendMetricsData(context, networkStorage, dataStorage.drainMetrics());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called from ServerClient when a send fails or no worker is known. The batches go to the
	 * active user's data storage, whichever user they were built for.
	 */
	public void addPendingMetrics(ArrayList<MetricsStorage> pendingMetricsStorages) {
		getDataStorage().prependMetrics(pendingMetricsStorages);
	}

	public void clearNotClosedProgression() {
		getDataStorage().clearAggregated();
	}

	public boolean isTrackingAvailable() {
        return trackingState == TrackingState.AVAILABLE;
	}

	public void setTrackingAvailable(boolean trackingAvailable) {
		trackingState = trackingAvailable ? TrackingState.AVAILABLE : TrackingState.DISABLED;
	}

	/**
	 * Creates only whichever of the two storages is missing for userId; existing ones are left
	 * untouched.
	 */
	private void ensureUserStorages(String userId) {
		if (dataStorages.get(userId) == null) {
			createDataStorage(userId);
		}

		if (null == metricsStorages) {
			metricsStorages = new HashMap<>();
		}

		if (metricsStorages.get(userId) == null) {
			createMetricsStorage(userId);
		}
	}

	// Moves the storages kept under the empty (anonymous) user id to the given user id.
	private void migrateDefaultUser(String userId) {
		DataStorage dataStorage = dataStorages.get("");
		if (dataStorage == null) {
			dataStorage = new DataStorage();
			dataStorages.put("", dataStorage);
		}

		MetricsStorage metricsStorage = metricsStorages.get("");
		if (null == metricsStorage) {
			metricsStorage = new MetricsStorage(dataStorage.getLevel());
			metricsStorages.put("", metricsStorage);
		}

		// The old stored id becomes the previous id before the new id is written. The metrics
		// storage also takes the data storage's old id, not its own.
		dataStorage.setPrevUserId(dataStorage.getUserId());
		metricsStorage.setPrevUserId(dataStorage.getUserId());

		dataStorage.setUserId(userId);
		metricsStorage.setUserId(userId);

		dataStorages.remove("");
		metricsStorages.remove("");

		dataStorages.put(userId, dataStorage);
		metricsStorages.put(userId, metricsStorage);
	}

	private void fetchUserProfile() {
		UserProfileManager.getInstance().fetchProfile(new ProfileCallback() {
			@Override
			public void onResult(JSONObject profile) {
				// optString returns an empty string for a missing key, so a missing gender ends as
				// Unknown.
				String gender = profile.optString("gender");
				String birthday = profile.optString("birthday");
				Gender finalGender = Gender.Unknown;

				if (null != gender) {
					if (gender.equals("male")) {
						finalGender = Gender.Male;
					} else if (gender.equals("female")) {
						finalGender = Gender.Female;
					} else {
						finalGender = Gender.Unknown;
					}
				}

				if (null != birthday) {
					new BirthdayParser().getAgeFromString(birthday);
				}
			}
		});
	}

	/**
	 * Queues application, device and user info, then sends buffered events; nothing happens
	 * without a context.
	 */
	private void sendUserInfo() {
		Context context = SDKClient.getInstance().getContext();
		if (context != null) {
			ApplicationInfo applicationInfo = new ApplicationInfo(context);
			trackMetric(applicationInfo, getLevel());

			DeviceInfo deviceInfo = new DeviceInfo(context);
			trackMetric(deviceInfo, getLevel());

            // The anonymous user is reported under the current advertiser id, or the device id if
            // there is none, with install time 0. A named user is reported with its stored install
            // time.
            if ("".equals(activeUserId)) {
                String gaid = DeviceUtils.CurrentAdId;
                if (null == gaid) {
                    gaid = DeviceUtils.getDeviceId(context);
                }
                UserInfo userInfo = new UserInfo(context, gaid, 0L);
                trackMetric(userInfo, getLevel());
            } else {
                DataStorage dataStorage = dataStorages.get(activeUserId);
                if (null == dataStorage) {
                    dataStorage = new DataStorage();
                    dataStorages.put(activeUserId, dataStorage);
                }
                long installTime = dataStorage.getInstallTime();
                UserInfo userInfo = new UserInfo(context, activeUserId, installTime);
                trackMetric(userInfo, getLevel());
            }

			SDKClient.getInstance().sendBufferedEvents();
		}
	}

	// Replaces the active user's metrics storage with a fresh one and returns the old one for sending.
	private MetricsStorage createMetricsStorageForUser() {
		DataStorage dataStorage = getDataStorage();
		MetricsStorage storage = getMetricsStorage();
		MetricsStorage result = new MetricsStorage(getLevel());
		metricsStorages.put(activeUserId, result);
		result.copyLevelsAbove(getLevel(), storage);

		result.setUserId(dataStorage.getUserId());
		result.setPrevUserId(dataStorage.getPrevUserId());

		// This local shadows the field and holds the old batch's stored id. It becomes the
		// previous id when resolveUserId gives a different one; e.g. stored ad1 and active user
		// bob send the batch as bob with previous ad1.
		String activeUserId = storage.getUserId();
		storage.setUserId(resolveUserId(this.activeUserId));
		if (null != activeUserId && !activeUserId.equals(storage.getUserId())) {
			storage.setPrevUserId(activeUserId);
		}

		return storage;
	}

	/**
	 * Returns false without recording anything when tracking is disabled.
	 */
	private boolean trackMetric(Metric metric, int level) {
		if (!isTrackingAvailable()) {
			CoreLog.i("ElteNix", "Tracking was disabled for this device");
			return false;
		}
		DataStorage dataStorage = getDataStorage();
		MetricsStorage metricsStorage = getMetricsStorage();
        boolean tracked = false;
		// A progression event is first folded into the data storage's aggregated entry, and then
		// the whole aggregated storage is added; any other metric is added with the current
		// progress.
		if (metric instanceof ProgressionEventMetric) {
			dataStorage.addAggregatedEntry((ProgressionEventMetric) metric);
			tracked = metricsStorage.addMetric(level, dataStorage.getAggregatedStorage());
		}
        else {
			tracked = metricsStorage.addMetricWithProgress(level, metric, dataStorage.getProgress());
		}
        return tracked;
	}

	/**
	 * A zero last time means no earlier activity, so a session starts, and the boundary is
	 * inclusive; e.g. last 1000, now 1030 and timeout 30 start a new session, while now 1029 does
	 * not.
	 */
	private boolean isSessionExpired(long sessionTime, long sessionOldTime, long sessionTimeout) {
		return sessionOldTime == 0L || sessionTime - sessionOldTime >= sessionTimeout;
	}

	private void startSession(long sessionTimeInMilliseconds) {
		getDataStorage().setSessionStart(sessionTimeInMilliseconds);
		getDataStorage().setSessionId(sessionTimeInMilliseconds);
		// Stored in seconds to match closeSession, which subtracts it from the current second.
		getDataStorage().setLastEngagementTime(sessionTimeInMilliseconds / 1000);
		track(new SessionStart(sessionTimeInMilliseconds));
	}

	private void createDataStorage(String userId) {
		DataStorage dataStorage = new DataStorage();
		dataStorage.setUserId(resolveUserId(userId));
		dataStorages.put(userId, dataStorage);
	}

	private void createMetricsStorage(String userId) {
		MetricsStorage metricsStorage = new MetricsStorage();
		metricsStorage.setUserId(resolveUserId(userId));
		metricsStorages.put(userId, metricsStorage);
	}

	// Falls back to the advertiser id, then to the device id, when no user id is given.
	@NonNull
	private String resolveUserId(String userId) {
		if (userId == null || userId.length() == 0) {
			userId = DeviceUtils.getAdvertiserID();
		}
		if (userId == null || userId.length() == 0) {
			userId = DeviceUtils.getDeviceId(SDKClient.getInstance().getContext());
		}
		return userId;
	}

	private MetricsStorage getMetricsStorage() {
		// Creates and stores an empty batch when the active id has none, so callers never get
		// null.
		if (null == metricsStorages) {
			metricsStorages = new HashMap<>();
		}
		MetricsStorage metricsStorage = metricsStorages.get(activeUserId);
		if (metricsStorage == null) {
			metricsStorage = new MetricsStorage();
			metricsStorages.put(activeUserId, metricsStorage);
		}
		return metricsStorage;
	}

	/**
	 * The values held in trackingState; trackMetric records only while it is AVAILABLE.
	 */
	private interface TrackingState {
        int AVAILABLE = 0;
		int DISABLED = 1;
	}
}
