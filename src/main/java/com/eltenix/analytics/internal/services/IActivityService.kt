package com.eltenix.analytics.internal.services

/**
 * Tracks the foreground activity of the active user and the session it belongs to.
 */
internal interface IActivityService {
    val isActive: Boolean

    /** The active user's session id, or null before the first session. */
    val sessionId: Long?

    /** True while the time since going to background is within the session timeout. */
    val isValidSession: Boolean

    /** Returns true when a new session was opened. */
    fun startActivity(): Boolean

    /** Returns the foreground time in whole seconds, or null when nothing was active. */
    fun stopActivity(): Long?

    fun updateLastBackgroundTime()
}
