/*
 * Exposes per-user custom and standard properties. Every write wraps the change in a Runnable
 * handed to SDKClient.addToEventQueue; that Runnable later calls the matching method on the player
 * preferences reached through SDKClient's users storages. Single-key overloads build a one-entry
 * collection and delegate to the collection variant. Reads skip the queue and go straight to
 * storage. They return a default (empty string, 0, false or Gender.Unknown) when the SDK is not
 * initialized, the property is absent, or the stored value has another type.
 */
package com.eltenix.core.logic.people;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state, and every call goes through SDKClient.getInstance(), so any number of People
 * instances act on the same data.
 */
public final class People {

    /**
     * Every setter funnels through here, so whether its work runs now or later is decided by
     * SDKClient.addToEventQueue, not by this class.
     */
    private void enqueue(Runnable runnable) {
        SDKClient.getInstance().addToEventQueue(runnable);
    }

    /**
     * Used only by the getters; setters never check initialization themselves.
     */
    private boolean isSdkInitialized() {
        return SDKClient.getInstance().isInitialized();
    }

    // Custom properties of people

    /**
     * Sets a person's data property (key - value pair)
     *
     * @param key   property name
     * @param value property metric
     */
    public void setUserData(String key, Object value) {
        // A fresh one-entry map, so the queued task does not share it with the caller.
        final Map<String, Object> values = new HashMap<String, Object>();
        values.put(key, value);
        setUserData(values);
    }

    /**
     * Sets a person's data properties (key - value pairs)
     *
     * @param data map of custom properties (key - value pairs)
     */
    public void setUserData(final Map<String, Object> data) {
        // The runnable captures data by reference, so any changes the caller makes to that map
        // before the task runs are what get stored.
        enqueue(new Runnable() {
            @Override
            public void run() {
                // The storage chain is looked up inside run, so it reflects SDKClient's users
                // storage as it is when the task executes, not at call time.
                SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences().setUserData(data);
            }
        });
    }

    /**
     * Deletes a person's data property
     *
     * @param name property key
     */
    public void unsetUserData(String name) {
        // The same one-entry wrapping as setUserData(String, Object), here for removal.
        final List<String> names = new ArrayList<String>();
        names.add(name);
        unsetUserData(names);
    }

    /**
     * Deletes a list of person's data properties
     *
     * @param keys list of properties keys
     */
    public void unsetUserData(final List<String> keys) {
        // keys is captured by reference, just like data in setUserData.
        enqueue(new Runnable() {
            @Override
            public void run() {
                SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences().unsetUserData(keys);
            }
        });
    }

    /**
     * Removes all data properties of the current person
     */
    public void clearUserData() {
        // Takes no arguments, so nothing is captured; the whole preference set is cleared when the
        // task runs.
        enqueue(new Runnable() {
            @Override
            public void run() {
                SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences().clearUserData();
            }
        });
    }

    /**
     * Appends a value to the property of the current person
     *
     * @param key   property key
     * @param value property metric
     */
    public void append(String key, Object value) {
        // Wrapped into a map like the setUserData overload; the value itself is not inspected
        // here.
        final HashMap<String, Object> values = new HashMap<String, Object>();
        values.put(key, value);
        append(values);
    }

    /**
     * Appends values to the properties of the current person
     *
     * @param data map of property key - value pair
     */
    public void append(final Map<String, Object> data) {
        // What appending means is left to the player preferences; this method only hands the call
        // to enqueue.
        enqueue(new Runnable() {
            @Override
            public void run() {
                SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences().append(data);
            }
        });
    }

    /**
     * Unites a value with the property of the current person
     *
     * @param key   property key
     * @param value array of properties values
     */
    public void union(String key, Object value) {
        // value is passed through as an Object without any check that it holds an array.
        final HashMap<String, Object> values = new HashMap<String, Object>();
        values.put(key, value);
        union(values);
    }

    /**
     * Unites values with the properties of the current person
     *
     * @param data map of property key - array of values pairs
     */
    public void union(final Map<String, Object> data) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences().union(data);
            }
        });
    }

    /**
     * Increments value of person's property for current person
     *
     * @param key   property key
     * @param value number by which value of property will be incremented
     */
    public void increment(String key, Number value) {
        // Example: increment("coins", 5) builds {coins=5} and queues one task that passes it to
        // the preferences' increment.
        final HashMap<String, Number> values = new HashMap<String, Number>();
        values.put(key, value);
        increment(values);
    }

    /**
     * Increments values of person's properties for current person
     *
     * @param values Map where key is property key and value is number by which value of property will be incremented
     */
    public void increment(final Map<String, Number> values) {
        // values is captured by reference, so entries added before the task runs are included.
        enqueue(new Runnable() {
            @Override
            public void run() {
                SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences().increment(values);
            }
        });
    }

    // Standard properties of people
    /**
     * Getter for person's property in the standard list
     * Should be used with setName(name) method to set value
     *
     * @return value of property
     */
    public String getName() {
        // When the SDK is not initialized, this returns "" without touching storage.
        if (isSdkInitialized()) {
            try {
                Object value = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences().getUserData("name");
                if (value != null) {
                    // A stored value that is not a String makes this cast throw, and the catch
                    // below turns that into "" after logging.
                    return (String) value;
                }
                return "";
            } catch (Exception ex) {
                CoreLog.e("ElteNix", "", ex);
                return "";
            }
        }
        return "";
    }

    /**
     * Sets value of name property of the current person
     *
     * @param name value of property
     */
    public void setName(String name) {
        // The runnable captures this local copy; the parameter is already effectively final, so
        // the copy only gives the value a name.
        final String lambdaName = name;
        enqueue(new Runnable() {
            @Override
            public void run() {
                // Calls setUserData from inside a queued task, so the write passes through enqueue
                // twice before it reaches the preferences.
                setUserData("name", lambdaName);
            }
        });
    }

    /**
     * Getter for person's property in the standard list
     * Should be used with setEmail(email) method to set value
     *
     * @return value of property
     */
    public String getEmail() {
        // Same pattern as getName: an uninitialized SDK, an absent value or a non-String value all
        // give "".
        if (isSdkInitialized()) {
            try {
                Object value = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences().getUserData("email");
                if (value != null) {
                    return (String) value;
                }
                return "";
            } catch (Exception ex) {
                CoreLog.e("ElteNix", "", ex);
                return "";
            }
        }
        return "";
    }

    /**
     * Sets value of email property of the current person
     *
     * @param email value of property
     */
    public void setEmail(String email) {
        final String lambdaEmail = email;
        enqueue(new Runnable() {
            @Override
            public void run() {
                setUserData("email", lambdaEmail);
            }
        });
    }

    /**
     * Getter for person's property in the standard list
     * Should be used with setPhoto(photo) method to set value
     *
     * @return value of property
     */
    public String getPhoto() {
        // Same defaults as getName, for the photo key.
        if (isSdkInitialized()) {
            try {
                Object value = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences().getUserData("photo");
                if (value != null) {
                    return (String) value;
                }
                return "";
            } catch (Exception ex) {
                CoreLog.e("ElteNix", "", ex);
                return "";
            }
        }
        return "";
    }

    /**
     * Sets value of photo property of the current person
     *
     * @param photo value of property
     */
    public void setPhoto(String photo) {
        final String lambdaPhoto = photo;
        enqueue(new Runnable() {
            @Override
            public void run() {
                setUserData("photo", lambdaPhoto);
            }
        });
    }

    /**
     * Getter for person's property in the standard list
     * Should be used with setPhone(phone) method to set value
     *
     * @return value of property
     */
    public String getPhone() {
        // Same defaults as getName, for the phone key.
        if (isSdkInitialized()) {
            try {
                Object value = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences().getUserData("phone");
                if (value != null) {
                    return (String) value;
                }
                return "";
            } catch (Exception ex) {
                CoreLog.e("ElteNix", "", ex);
                return "";
            }
        }
        return "";
    }

    /**
     * Sets value of phone property of the current person
     *
     * @param phone value of property
     */
    public void setPhone(String phone) {
        final String lambdaPhone = phone;
        enqueue(new Runnable() {
            @Override
            public void run() {
                setUserData("phone", lambdaPhone);
            }
        });
    }

    /**
     * Getter for person's property in the standard list
     * Should be used with setGender(gender) method to set value
     *
     * @return value of property
     */
    public Gender getGender() {
        // Gender is read back from its Integer code (Gender.getReasonCode); anything else is
        // Unknown.
        if (isSdkInitialized()) {
            try {
                Object value = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences().getUserData("gender");
                if (value == null) {
                    return Gender.Unknown;
                }
                // A non-Integer stored value throws ClassCastException here and is caught, giving
                // Unknown.
                int gender = (Integer) value;
                if (gender == Gender.Male.getReasonCode()) {
                    return Gender.Male;
                }
                if (gender == Gender.Female.getReasonCode()) {
                    return Gender.Female;
                }
                return Gender.Unknown;
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
                return Gender.Unknown;
            }
        }
        return Gender.Unknown;
    }

    /**
     * Sets value of gender property of the current person
     *
     * @param gender value of property
     */
    public void setGender(Gender gender) {
        // The Gender object is stored as given; no conversion to a numeric code happens in this
        // method.
        final Gender lambdaGender = gender;
        enqueue(new Runnable() {
            @Override
            public void run() {
                setUserData("gender", lambdaGender);
            }
        });
    }

    /**
     * Getter for person's property in the standard list
     * Should be used with setAge(age) method to set value
     *
     * @return value of property
     */
    public int getAge() {
        if (isSdkInitialized()) {
            try {
                Object value = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences().getUserData("age");
                if (value != null) {
                    // A stored value that is not an Integer, such as a Long, throws on this cast
                    // and yields 0 through the catch.
                    return (Integer) value;
                }
                return 0;
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
                return 0;
            }
        }
        return 0;
    }

    /**
     * Sets value of age property of the current person
     *
     * @param age value of property
     */
    public void setAge(int age) {
        // The int is boxed to Integer when passed to setUserData, which matches the Integer cast
        // in getAge.
        final int lambdaAge = age;
        enqueue(new Runnable() {
            @Override
            public void run() {
                setUserData("age", lambdaAge);
            }
        });
    }

    /**
     * Getter for person's property in the standard list
     * Should be used with setCheater(cheater) method to set value
     *
     * @return value of property
     */
    public boolean isCheater() {
        if (isSdkInitialized()) {
            try {
                Object value = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences().getUserData("cheater");
                if (value != null) {
                    // A stored value that is not a Boolean throws on this cast and gives false
                    // through the catch.
                    return (Boolean) value;
                }
                return false;
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Sets value of cheater property of the current person
     *
     * @param cheater value of property
     */
    public void setCheater(boolean cheater) {
        // Boxed to Boolean on the way to setUserData, the type that isCheater casts back to.
        final boolean lambdaCheater = cheater;
        enqueue(new Runnable() {
            @Override
            public void run() {
                setUserData("cheater", lambdaCheater);
            }
        });
    }
}
