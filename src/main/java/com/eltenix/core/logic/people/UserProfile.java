/*
 * Holds one user's profile as a key-to-value map and records which keys changed since they were
 * last sent. The set, unset, append, union and increment methods each check the key, skip keys the
 * SDK's network storage excludes, update the map and add the key to the change list. buildMetric
 * then turns the changed keys into one AggregatedMetricsData and drops them from the list, so each
 * change is reported once. clearUserData wipes everything except the "cheater" value, and queues
 * metrics through the SDKClient singleton.
 */
package com.eltenix.core.logic.people;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.aggregated.people.AggregatedMetricsData;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is a class, which represents user profile data.
 */
public class UserProfile implements Serializable {
    private static final long serialVersionUID = 0;
    // built-in
    private static final String[] KNOWN_KEYS = new String[]{"name", "email", "phone", "photo", "age", "gender", "cheater"};
    /**
     * DEFAULT_VALUES lines up index by index with KNOWN_KEYS, and each index matches a case in
     * matchesType. It is read only to name the expected type in the log message, so adding a known
     * key means extending both arrays and the switch together.
     */
    private static final Object[] DEFAULT_VALUES = new Object[]{"", "", "", "", 0, Gender.Unknown, false};

    // main user data structure
    private ConcurrentHashMap<String, Object> values;

    // changed values since last send
    private CopyOnWriteArrayList<String> changedKeys;

    /**
     * UserProfile constructor.
     */
    public UserProfile() {
        // ConcurrentHashMap rejects null values, which is why setUserData removes a key instead of
        // storing null.
        this.values = new ConcurrentHashMap<>();
        // This list is not a set, so the same key can appear many times. buildMetric removes every
        // occurrence at once through removeAll.
        this.changedKeys = new CopyOnWriteArrayList<>();
    }

    /**
     * Method for checking the user data keys that you are going to set to existence in exclude list
     * @param key
     * @return true - if provided key exist in exclude list
     */
    private boolean isExcluded(String key) {
        // Needs the SDKClient singleton and its network storage to be ready before any profile
        // method that accepts keys is called.
        NetworkStorage netStorage = SDKClient.getInstance().getNetworkStorage();
        if (netStorage.isProfileKeyExcluded(key)) {
            CoreLog.i("ElteNix", "Key '" + key + "' was ignored");
            return true;
        }
        return false;
    }

    private boolean isKeyValid(String key) {
        // An empty key is rejected and logged, and each caller just skips that entry.
        if (key.length() == 0) {
            CoreLog.i("ElteNix", "Key can't be empty");
            return false;
        }
        return true;
    }

    private boolean isTypeValid(String key, Object value) {
        // Known keys are compared ignoring case, so "EMAIL" must also be a String. Keys outside
        // KNOWN_KEYS accept any value, including null.
        for (int i = 0; i < KNOWN_KEYS.length; ++i) {
            if (KNOWN_KEYS[i].equalsIgnoreCase(key)) {
                if (!matchesType(value, i)) {
                    String type = DEFAULT_VALUES[i].getClass().getSimpleName();
                    CoreLog.i("ElteNix", "Key '" + key + "' must be a '" + type + "' type");
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matchesType(Object value, int keyIndex) {
        // Indices 0 to 3 are the string keys, 4 is age, 5 is gender and 6 is cheater. A null value
        // never passes instanceof, so a known key can't be cleared through setUserData.
        switch (keyIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (value instanceof String) {
                    return true;
                }
            break;

            case 4:
                if (value instanceof Integer) {
                    return true;
                }
            break;

            case 5:
                if (value instanceof Gender) {
                    return true;
                }
            break;

            case 6:
                if (value instanceof Boolean) {
                    return true;
                }
            break;

            default: return true;
        }
        return false;
    }

    public boolean hasChanges() {
        // True when any key has changed and not yet been turned into a metric by buildMetric.
        return changedKeys.size() > 0;
    }

    /**
     * Method that sets values to user data keys
     * @param values user data {key:value}
     */
    public void setUserData(Map<String, Object> values) {
        boolean isSet = false;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Example: {"age": "5"} fails the type check and is skipped. {"nickname": null}
            // passes, because the key is unknown, and removes that key.
            if (!isKeyValid(key) || !isTypeValid(key, value) || isExcluded(key)) {
                continue;
            }
            if (value instanceof Gender) {
                // Gender is stored as its reason code, so getUserData later returns that code, not
                // the enum.
                this.values.put(key, ((Gender) value).getReasonCode());
            } else if (value == null) {
                // A removed key still counts as changed, and buildMetric will send the null marker
                // for it.
                this.values.remove(key);
            } else {
                this.values.put(key, value);
            }

            this.changedKeys.add(key);
            isSet = true;
            CoreLog.d("ElteNix", "\tSet '" + key + "' with value '" + value + "'");
        }
        if (isSet) {
            CoreLog.i("ElteNix", "User data was set successfully");
        }
    }

    /**
     * Method that returns value of user profile data key
     * @param key
     * @return value
     */
    public Object getUserData(String key) {
        // Returns null both for a missing key and for one that was removed.
        return this.values.get(key);
    }

    /**
     * Method that removes user profile data keys
     * @param keys list of profile data keys
     */
    public void unsetUserData(List<String> keys) {
        boolean isRemove = false;

        // Unlike setUserData, this neither checks exclusions nor checks types. Any non-empty key
        // is removed and marked changed, even if it was never set.
        for (String key : keys) {
            if (!isKeyValid(key)) {
                continue;
            }

            this.values.remove(key);
            this.changedKeys.add(key);

            isRemove = true;
        }

        if (isRemove) {
            CoreLog.i("ElteNix", "User data was successfully removed from user profile");
        }
    }

    /**
     * Method that removes user profile data
     */
    public void clearUserData() {
        // Saved before the clear so the flag can be restored afterwards.
        Object cheaterKey = this.values.get("cheater");

        // A metric built with null data is queued before the wipe.
        SDKClient.getInstance().addMetric(new AggregatedMetricsData(null));

        this.values.clear();
        this.changedKeys.clear();

        // the cheater value survives the clear and is sent again
        if (cheaterKey != null) {
            this.values.put("cheater", cheaterKey);
            this.changedKeys.add("cheater");
            // At this point changedKeys holds only "cheater", so the metric carries just that
            // value, and buildMetric empties the change list again.
            SDKClient.getInstance().addMetric(buildMetric());
        }

        CoreLog.i("ElteNix", "All user data was successfully cleared");
    }

    /**
     * Method that appends value to existing value of the {name} key
     * @param values user data {key:value}
     */
    public void append(final Map<String, Object> values) {
        boolean isAppended = false;

        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (!isKeyValid(key) || isExcluded(key)) {
                continue;
            }

            // A missing key first gets an empty ArrayList, which stays in the map even if nothing
            // is then added to it.
            Object container = this.values.get(key);
            if (container == null) {
                container = new ArrayList();
                this.values.put(key, container);
            }

            // An existing scalar value, such as a name string, can't be appended to and is left as
            // it is.
            if (!(container instanceof Collection)) {
                CoreLog.i("ElteNix", "Type mismatch. The value of property to append with must be Collection.");
                continue;
            }

            try {
                // A collection value is added item by item. Any other value, including null, is
                // added as a single element, so duplicates are kept.
                if (value instanceof Collection) {
                    Collection collection = (Collection) container;
                    Collection colValue = (Collection) value;
                    collection.addAll(colValue);
                } else {
                    ((Collection) container).add(value);
                }
            } catch (Exception e) {
                // Add errors, for example from a collection that can't be modified, are logged and
                // the key is not marked changed.
                CoreLog.e("ElteNix", "", e);
                continue;
            }

            isAppended = true;
            this.changedKeys.add(key);
        }

        if (isAppended) {
            CoreLog.i("ElteNix", "User data was appended successfully");
        }
    }

    /**
     * Method that set the union of specified list of values for {key:name}
     * @param values user data {key:values}
     */
    public void union(final Map<String, Object> values) {
        // A null map is ignored here, while the other update methods would fail on one.
        if (values == null)
            return;

        boolean isUnion = false;

        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // This checks emptiness directly, so nothing is logged for an empty key.
            if (key.isEmpty() || isExcluded(key)) {
                continue;
            }

            Object container = this.values.get(key);

            // A new key copies the value as given, and duplicates inside that first collection are
            // not removed.
            if (container == null) {
                isUnion = true;

                if (value instanceof Collection) {
                    this.values.put(key, new ArrayList((Collection) value));
                } else {
                    this.values.put(key, new ArrayList(Collections.singletonList(value)));
                }

                this.changedKeys.add(key);
                continue;
            }

            if (!(container instanceof Collection)) {
                CoreLog.i("ElteNix", "Type mismatch. The value of property to union with must be Collection.");
                continue;
            }

            // Example: an existing ["a"] united with ["a","b"] becomes ["a","b"]. The key is
            // marked changed only if at least one item was really added.
            if (value instanceof Collection) {
                Collection colValue = (Collection) value;
                for (Object item : colValue) {
                    Collection colContainer = (Collection) container;
                    if (!colContainer.contains(item)) {
                        colContainer.add(item);
                        // The key is added once for each new item, so it can appear several times
                        // in changedKeys.
                        this.changedKeys.add(key);
                        isUnion = true;
                    }
                }
            } else {
                Collection colContainer = (Collection) container;
                if (!colContainer.contains(value)) {
                    colContainer.add(value);
                    this.changedKeys.add(key);
                    isUnion = true;
                }
            }
        }

        if (isUnion) {
            CoreLog.i("ElteNix", "User data was union successfully");
        }
    }

    /**
     * Method that increments the {key} value by {value}
     * @param values user data {key:value}
     */
    public void increment(final Map<String, Number> values) {
        int incrementCount = 0;

        for (Map.Entry<String, Number> entry : values.entrySet()) {
            String key = entry.getKey();
            if (!isKeyValid(key) || isExcluded(key)) {
                continue;
            }

            Number value = entry.getValue();
            // A null increment is skipped with a log message.
            if (value == null) {
                CoreLog.i("ElteNix", "Increment value can't be null");
                continue;
            }

            Object existingValue = this.values.get(key);
            if (existingValue == null) {
                // A missing key counts as 0, so incrementing an unset "score" by 3 stores 3.
                existingValue = 0;
            } else if (!(existingValue instanceof Number)) {
                CoreLog.i("ElteNix", "The property value you want to increment is not a Number.");
                continue;
            }

            // add2 chooses the result type, so an Integer 5 plus a Long 2 is stored as the Long 7.
            Object newValue = add2(existingValue, value);
            this.values.put(key, newValue);
            this.changedKeys.add(key);

            ++incrementCount;

            CoreLog.d("ElteNix", "\tnew value '" + key + "' is " + newValue);
        }

        if (incrementCount > 0) {
            CoreLog.i("ElteNix", "User data was successfully incremented");
        }
    }

    /**
     * Method that add two numbers
     * @param a1 the first augend
     * @param a2 the second augend
     */
    public Object add2(Object a1, Object a2) {
        // The widest operand type wins: Double over Float over Long over int. Byte and Short come
        // out as int, and int sums wrap on overflow. Example: 1.5f plus 2 gives 3.5f.
        if (a1 instanceof Number && a2 instanceof Number) {
            // integrally convert {byte} to {int} but do not convert {float} to {double}
            if (a1 instanceof Double || a2 instanceof Double) {
                return ((Number) a1).doubleValue() + ((Number) a2).doubleValue();
            }
            if (a1 instanceof Float || a2 instanceof Float) {
                return ((Number) a1).floatValue() + ((Number) a2).floatValue();
            }
            if (a1 instanceof Long || a2 instanceof Long) {
                return ((Number) a1).longValue() + ((Number) a2).longValue();
            }
            return ((Number) a1).intValue() + ((Number) a2).intValue();
        }
        CoreLog.e("ElteNix", "invalid operands for mathematical operator [+]");
        // Non-numeric input returns the first operand unchanged instead of throwing.
        return a1;
    }

    /**
     * Method that returns changed user data as metric for sending on server
     * @return AggregatedMetricsData
     */
    public AggregatedMetricsData buildMetric() {
        // Returns null when nothing has changed, so callers must check for null.
        if (this.changedKeys.size() > 0) {
            HashMap<String, Object> changedValues = new HashMap<>();
            for (String key : this.changedKeys) {
                Object value = values.get(key);
                if (value == null) {
                    // A key with no value is sent with this marker string instead of null.
                    value = "[eltenix_null]";
                }
                changedValues.put(key, value);
            }

            AggregatedMetricsData metric = new AggregatedMetricsData(changedValues);
            // Only keys gathered into this metric are removed. A key added by another thread
            // meanwhile stays pending for the next call.
            this.changedKeys.removeAll(changedValues.keySet());

            return metric;
        }
        return null;
    }
}
