/*
 * Builds an AndroidLifecycle from the application when constructed, so its callbacks are
 * registered then, and forwards added listeners to it.
 */
package com.eltenix.analytics.internal.lifecycle

import android.app.Application

internal class LifecycleRepository(applicationContext: Application) : ILifecycleRepository {

  private val androidLifecycle: AndroidLifecycle =
    AndroidLifecycle(applicationContext)

  override fun addLifeCycleListener(lifecycle: ILifecycle) {
    androidLifecycle.setLifecycleListener(lifecycle)
  }

}
