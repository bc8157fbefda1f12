/*
 * Tracks the app's activities through Android activity lifecycle callbacks and tells registered
 * ILifecycle listeners when the app comes to the foreground or goes to the background. Each
 * activity is keyed by its hashCode in a map: created or started sets its entry to true, stopped
 * sets it to false, and destroyed removes it. Every resume announces foreground. Background is
 * announced only when a stop leaves no entry set to true.
 */
package com.eltenix.analytics.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.eltenix.analytics.internal.services.dalromex.add
import com.eltenix.analytics.internal.utils.BuildConfigData

internal class AndroidLifecycle(context: Context) : Application.ActivityLifecycleCallbacks {

  private var lifecycleListeners: List<ILifecycle> = listOf()

  private val activityStates = hashMapOf<Int, Boolean>()

  init {
    // Build platform is fixed to "Native"; activity callbacks are not registered for Unity builds
    if ("Native" != BuildConfigData.Unity) {
      (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
    }
  }

  fun setLifecycleListener(lifecycle: ILifecycle) {
    lifecycleListeners = lifecycleListeners.add(lifecycle)
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    activityStates[activity.hashCode()] = true
  }

  override fun onActivityStarted(activity: Activity) {
    activityStates[activity.hashCode()] = true
  }

  override fun onActivityResumed(activity: Activity) {
    lifecycleListeners.forEach(ILifecycle::onEnterForeground)
  }

  override fun onActivityPaused(activity: Activity) {
  }

  override fun onActivityStopped(activity: Activity) {
    activityStates[activity.hashCode()] = false
    // With activities A and B started, stopping A leaves B true, so nothing fires. Stopping B then
    // makes every entry false and fires onEnterBackground.
    if (activityStates.values.all { !it }) lifecycleListeners.forEach(ILifecycle::onEnterBackground)
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
  }

  override fun onActivityDestroyed(activity: Activity) {
    activityStates.remove(activity.hashCode())
  }
}
