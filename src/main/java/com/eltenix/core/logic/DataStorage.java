/*
 * Holds per-user SDK state that is saved through Java serialization: identifiers, session timing,
 * level, paying ids, seen session ids, the user profile, aggregated metrics and a queue of pending
 * metrics. Metrics join the queue one at a time under a cap of 100. drainMetrics takes them all at
 * once, and prependMetrics puts them back at the front. Several accessors recreate a null list or
 * object on use, because deserialization skips the constructor and fields missing from the stream
 * come back null.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.ReferralMetric;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEventMetric;
import com.eltenix.core.logic.people.UserProfile;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class DataStorage implements Serializable{
	
	/**
	 * Changing this value makes streams written with the current value fail to deserialize.
	 */
	private static final long serialVersionUID = 2L;
    public static final String NAME = "DataStorage";

    private String savedUdids;

	private String userId;
	private String userUdid;
	private String savedAdvertisingId;
	private long sessionStart;
	private long sessionLength;
	private long lastPauseTime;
	private int level = 1;

    private ArrayList<MetricsStorage> metricsStorages;
    private ArrayList<Integer> sessionIds;
    private ArrayList<String> payingIds;

	private UserProfile playerPreferences;
	private long sessionId;
	private ProgressionEventMetric aggregatedStorage;
    private boolean trackingAllowed;
    private long installTime;
    private String prevUserId;
    private long lastActivityTime;
    private long lastEngagementTime;

	public DataStorage() {
		userId = "";
		metricsStorages = new ArrayList<MetricsStorage>();
		payingIds = new ArrayList<String>();
		sessionIds = new ArrayList<Integer>();
		
		playerPreferences = new UserProfile();
		aggregatedStorage = new ProgressionEventMetric();
	}
	
	private void removeOldestMetric(){
		if (metricsStorages.size() != 0)
			metricsStorages.remove(0);
	}
	
	private void ensureAggregatedStorage(){
		if(aggregatedStorage == null)
			aggregatedStorage = new ProgressionEventMetric();
	}

    /**
     * Reads the default field layout; read errors are printed and rethrown, so a truncated or
     * corrupted stream fails the read instead of giving an object with its lists left null.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        try {
            in.defaultReadObject();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
	
	// Puts the given metrics back at the front of the queue, skipping alive metrics.
	public synchronized void prependMetrics(ArrayList<MetricsStorage> metricsList){
        // Null entries are also dropped, and the rest keep their order, e.g. prepending [A, B] to
        // a queue [C] gives [A, B, C].
        ArrayList<MetricsStorage> metrics = new ArrayList<MetricsStorage>();
        for (MetricsStorage metric : metricsList)
            if (metric != null && !metric.hasMetricCode("al"))
                metrics.add(metric);

		metricsStorages.addAll(0, metrics);
	}
	
	// Keeps at most 100 queued metrics by dropping the oldest one.
	public synchronized void addMetric(MetricsStorage metrics){
		// The check runs before the add, so a full queue of 100 drops to 99 and returns to 100.
		if (metricsStorages.size() >= 100)
			removeOldestMetric();
        
		metricsStorages.add(metrics);
	}
	
	public void addSessionId(int id){
		sessionIds.add(id);
	}
	
	public int getLevel() {
		return level;
	}
	
	public int getPlayerPreferencesFlag() {
		// Returns 1 when a profile exists and reports changes, otherwise 0.
		return (playerPreferences != null && playerPreferences.hasChanges()) ? 1 : 0;
	}
	
	public long getSessionStart() {
		return sessionStart;
	}
	
	public boolean isPaying(){
		return payingIds.size() != 0;
	}
	
	/**
	 * Returns true when the id was already present and nothing changes, and false when it was just
	 * added; isPaying turns true once any id has been added.
	 */
	public boolean addPayingId(String payingId){
		if (payingIds.contains(payingId)) 
			return true;
		
		payingIds.add(payingId);
		return false;
	}
	
	public boolean containsSessionId(int id){
		// A null list left by deserialization is replaced by an empty one, which cannot hold the
		// id.
		if (sessionIds == null) {
			sessionIds = new ArrayList<Integer>(); 
			return false;
		}
		
		for (int sessionId : sessionIds)
			if (sessionId == id) 
				return true;
		
		return false;
	}
	
	public String getUserId() {
		return userId;
	}

	public String getUserUdid() {
		return userUdid;
	}

    public String getSavedUdids(){
        return savedUdids;
    }
	
	public String getSavedAdvertisingId(){
		return savedAdvertisingId;
	}
	
	public UserProfile getPlayerPreferences(){
		if(playerPreferences == null)
			playerPreferences = new UserProfile();
		
		return playerPreferences;
	}
	

	/**
	 * Hands the whole queue to the caller and starts a new empty list, so drained metrics are no
	 * longer stored here unless passed back to prependMetrics.
	 */
	public synchronized ArrayList<MetricsStorage> drainMetrics() {
        ArrayList<MetricsStorage> metrics = new ArrayList<MetricsStorage>(this.metricsStorages);
        this.metricsStorages = new ArrayList<MetricsStorage>();
		return metrics;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

    public void setUserUdid(String userUdid){
        this.userUdid = userUdid;
    }
	
	public void setSessionStart(long sessionStart) {
		this.sessionStart = sessionStart;
	}

    public void handleReferral(ReferralMetric referralMetric) {
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Level: ").append(level)
			   .append(" UserId: ").append(userId);
		
		return builder.toString();
	}
    
    /**
     * Each aggregated accessor first recreates a null store and then delegates to
     * ProgressionEventMetric.
     */
    public boolean addAggregatedEntry(ProgressionEventMetric aggregatedMetric){
    	ensureAggregatedStorage();
    	return aggregatedStorage.addEntry(aggregatedMetric);
    }
    
    public int getAggregatedSize(){
    	ensureAggregatedStorage();
    	return aggregatedStorage.size();
    }
    
    public void clearAggregated(){
    	ensureAggregatedStorage();
    	aggregatedStorage.removeOpened();
    }
    
    /**
     * Returns the result of extractFinished rather than the stored field.
     */
    public ProgressionEventMetric getAggregatedStorage(){
    	ensureAggregatedStorage();
    	return aggregatedStorage.extractFinished();
    }
    
    public ArrayList<String> getProgress(){
    	ensureAggregatedStorage();
    	return aggregatedStorage.getOpenedKeys();
    }
    
    public void setSessionId(long sessionId){
    	this.sessionId = sessionId; 
    }
    
    public long getSessionId(){
    	return sessionId;
    }

    public long getSessionLength() {
        return sessionLength;
    }

    public void setSessionLength(long sessionLength) {
        this.sessionLength = sessionLength;
    }

    public long getLastPauseTime() {
        return lastPauseTime;
    }

    public void setLastPauseTime(long lastPauseTime) {
        this.lastPauseTime = lastPauseTime;
    }

    public boolean canTrackResources() {
        return trackingAllowed;
    }

    public void setLevelSettingsApplied(boolean trackingAllowed) {
        this.trackingAllowed = trackingAllowed;
    }

    public boolean hasUserId(String userId) {
        return userId != null && userId.equals(this.userId);
    }

    public int getPendingMetricsStorageCount() {
        return metricsStorages.size();
    }

    public long getInstallTime() {
        return installTime;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public String getPrevUserId() {
        return prevUserId;
    }

    public void setPrevUserId(String prevUserId) {
        this.prevUserId = prevUserId;
    }

    /**
     * In seconds, as is the engagement mark below.
     */
    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public void setLastActivityTime(long lastActivityTime) {
        this.lastActivityTime = lastActivityTime;
    }

    public long getLastEngagementTime() {
        return lastEngagementTime;
    }

    public void setLastEngagementTime(long lastEngagementTime) {
        this.lastEngagementTime = lastEngagementTime;
    }
}
