/*
 * Holds the config and activation timer tasks, each built from its own hold-up value.
 */
package com.eltenix.analytics.internal.services.dalromex

class TaskService(configHoldUp: Double, activationHoldUp: Double) : ITaskService {

    override var configTask: ICustomTimerTask = CustomTimerTask(configHoldUp)
    override var activationTask: ICustomTimerTask = CustomTimerTask(activationHoldUp)
}
