package com.eltenix.analytics.internal.lifecycle

/**
 * Foreground may arrive repeatedly; background arrives when no tracked activity is started.
 */
internal interface ILifecycle {
  fun onEnterForeground()
  fun onEnterBackground()
}
