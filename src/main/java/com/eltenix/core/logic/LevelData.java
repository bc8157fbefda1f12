/*
 * Tracks one level's currency state as per-key integer maps for balance, spent, earned and bought,
 * plus whether the level is new. Amounts accumulate through the add methods, setBalance replaces
 * the whole balance map, and copy builds a fresh instance with the same totals that is not marked
 * new. setNew reads the session id from the SDKClient singleton, so that client and its data
 * storage must exist when a level is first marked new.
 */
package com.eltenix.core.logic;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

public class LevelData implements Serializable{
	private static final long serialVersionUID = 5L;
	
	private int level;
	private long timestamp = 0;
	private boolean isNew = false;
	private HashMap<String, Integer> balance;
	private HashMap<String, Integer> spent;
	private HashMap<String, Integer> earned;
    private HashMap<String, Integer> bought;
    private long sessionId;
	private long lastUpdate;
	private long lastSync;

	public LevelData() {
		super();
		this.level = 1;
		balance = new HashMap<String, Integer>();
		spent = new HashMap<String, Integer>();
		earned = new HashMap<String, Integer>();
        bought = new HashMap<String, Integer>();
	}

	public LevelData(int level, boolean isNew) {
		this();
		this.level = level;
		setNew(isNew);
	}
	
	/**
	 * Acts as a one-way latch: once isNew is true, later calls return at once, so the timestamp
	 * and session id are captured only on the first switch to true.
	 */
	public void setNew(boolean isNew){
		if (this.isNew)
			return;
		
		this.isNew = isNew;
		
		if(this.isNew){
			this.timestamp = DeviceUtils.getCurrentUnixTimeInMillis();
            sessionId = SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId();
		}
	}
	
	/**
	 * Adds to any existing total for the key, e.g. addSpent("gold", 5) then addSpent("gold", 3)
	 * leaves 8; sums follow int arithmetic and wrap on overflow. addEarned and addBought work the
	 * same way.
	 */
	public void addSpent(String key, int value){
        if (spent.containsKey(key)) {
            int current = spent.get(key);
            spent.put(key, current + value);
        } else {
            spent.put(key, value);
        }
	}

	public void addEarned(String key, int value){
        if (earned.containsKey(key)) {
            int current = earned.get(key);
            earned.put(key, current + value);
        } else {
            earned.put(key, value);
        }
	}

    public void addBought(String key, int value) {
        if (bought.containsKey(key)) {
            int current = bought.get(key);
            bought.put(key, current + value);
        } else {
            bought.put(key, value);
        }
    }
	
	/**
	 * A null map is ignored; otherwise the given map itself is kept, so later changes by the
	 * caller show up here.
	 */
	public void setBalance(HashMap<String, Integer> balance){
		if (balance != null)
			this.balance = balance;
	}

	public int getLevel() {
		return level;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isNew() {
		return isNew;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\nLevel: ").append(level);
		builder.append("\nTimestamp: ").append(timestamp);
		builder.append("\nIsNew: ").append(isNew);
		builder.append("\nBalance: ").append(balance.toString());
		builder.append("\nSpent: ").append(spent.toString());
		builder.append("\nEarned: ").append(earned.toString());
        builder.append("\nBought: ").append(bought.toString());
		
		return builder.toString();
	}
	
	/**
	 * These getters return the live maps, so edits by a caller change this object.
	 */
	public HashMap<String, Integer> getBalance() {
		return balance;
	}
	
	public HashMap<String, Integer> getEarned() {
		return earned;
	}
	
	public HashMap<String, Integer> getSpent() {
		return spent;
	}

    public HashMap<String, Integer> getBought() {
        return bought;
    }
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * The cloned maps are separate, and their Integer values are immutable, so changing the copy's
	 * totals leaves this instance unchanged; isNew and timestamp are reset.
	 */
	public LevelData copy(){
		LevelData copyData = new LevelData();
        copyData.level = level;
        copyData.isNew = false;
        copyData.timestamp = 0;
        copyData.balance = (HashMap<String, Integer>) balance.clone();
        copyData.earned =  (HashMap<String, Integer>) earned.clone();
        copyData.spent = (HashMap<String, Integer>) spent.clone();
        copyData.bought = (HashMap<String, Integer>) bought.clone();
        copyData.lastUpdate = lastUpdate;
        copyData.lastSync = lastSync;

		return copyData;
	}

    /**
     * Balance arithmetic on one key; a missing key counts as 0.
     */
    public void decreaseLevelValue(String key, int value) {
        setLevelValue(key, (balance.containsKey(key) ? balance.get(key) : 0) - value);
    }

    public void increaseLevelValue(String key, int value) {
        setLevelValue(key, (balance.containsKey(key) ? balance.get(key) : 0) + value);
    }

    public void setLevelValue(String key, int value) {
        balance.put(key, value);
    }

    public void finish() {
        lastUpdate = DeviceUtils.getCurrentUnixTimeInMillis();
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * Empties the four maps but keeps level, timestamp, isNew and session id.
     */
    public void clearAll(){
        balance.clear();
        earned.clear();
        spent.clear();
        bought.clear();
    }
}
