/*
 * Registers listeners that receive foreground and background notifications.
 */
package com.eltenix.analytics.internal.lifecycle

interface ILifecycleRepository {
  fun addLifeCycleListener(lifecycle: ILifecycle)
}
