package com.eltenix.analytics.internal.services.dalromex

/**
 * The two A/B timers: the wait for the remote config and the wait for applying an offered group.
 */
interface ITaskService {
    var configTask: ICustomTimerTask
    var activationTask: ICustomTimerTask
}
