/*
 * Listener told when the app enters the foreground or background.
 */
package com.eltenix.analytics.internal.lifecycle

interface ILifecycle {
  fun onEnterForeground()
  fun onEnterBackground()
}
