/*
 * Turns activity lifecycle events into SDK sessions. A session starts on construction and again
 * whenever an activity starts after the previous session ended. It ends when the last tracked
 * activity stops. State is a map from activity hash codes to an active flag, plus a sessionEnded
 * flag that prevents a second start while a session is open.
 */
package com.eltenix.core.logic.init;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.eltenix.core.logic.SDKClient;

import java.util.HashMap;

public class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Keys are Activity.hashCode() values, and entries stay until onActivityDestroyed, holding
     * false while an activity is stopped.
     */
    private HashMap<Integer, Boolean> activeActivities;
    private boolean sessionEnded = true;

    public ActivityCallbacks() {
        activeActivities = new HashMap<>();

        // A session is open as soon as the callbacks object exists, before any activity event
        // arrives.
        beginSession();
    }

    private void beginSession() {
        SDKClient.getInstance().startSession();
        sessionEnded = false;
    }

    private void finishSession() {
        SDKClient.getInstance().endSession();
        sessionEnded = true;
    }

    private boolean hasNoActiveActivities() {
        for (Boolean active : activeActivities.values()) {
            if (active)
                return false;
        }

        // An empty map counts as having no active activities.
        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        activeActivities.put(activity.hashCode(), true);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activeActivities.put(activity.hashCode(), true);

        // Only the first activity started after a session ended opens a new one.
        if (sessionEnded) {
            beginSession();
        }

        activeActivities.put(activity.hashCode(), true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        sessionEnded = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activeActivities.put(activity.hashCode(), false);

        // Example: with A and B started, stopping A leaves B true, so the session continues;
        // stopping B makes every value false and ends it.
        if (hasNoActiveActivities()) {
            finishSession();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activeActivities.remove(activity.hashCode());
    }
}
