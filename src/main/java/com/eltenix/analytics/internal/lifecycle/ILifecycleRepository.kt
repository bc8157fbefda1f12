package com.eltenix.analytics.internal.lifecycle

/**
 * Registration is append-only here; listeners are never removed.
 */
internal interface ILifecycleRepository {
  fun addLifeCycleListener(lifecycle: ILifecycle)
}
