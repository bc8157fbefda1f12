/*
 * Runs four repeating callbacks (alive, request, activity and currency accrual) on one shared
 * java.util.Timer. Their periods come from the active project's configuration, except the fixed
 * 15-second activity period. Each task is kept in a field so it can be cancelled, and the reset
 * methods cancel and reschedule one or all of them, reading the configuration again.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.managers.IStateManager
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.runBlocking

internal class TimerService(private val stateManager: IStateManager): ITimerService {

    /**
     * A callback is read when its task is created, so one assigned after startTimers takes effect
     * only once that timer is recreated.
     */
    override var onAliveTimerTick: (() -> Unit)? = null
    override var onRequestTimerTick: (() -> Unit)? = null
    override var onActivityTimerTick: (() -> Unit)? = null
    override var onCurrencyAccrualTimerTick: (() -> Unit)? = null

    private var aliveTimer: TimerTask? = null
    private var requestTimer: TimerTask? = null
    private var activityTimer: TimerTask? = null
    private var currencyAccrualTimer: TimerTask? = null

    /** One daemon thread runs every tick; a cancelled task leaves it, so stops leak no thread. */
    private val timer = Timer(true)

    /**
     * Stopping first cancels the running tasks, because startTimers replaces the fields without
     * cancelling anything.
     */
    override fun resetTimers() {
        stopTimers()
        startTimers()
    }

    override fun resetRequestTimer() {
        requestTimer?.cancel()
        requestTimer = null

        val project = stateManager.activeProject

        requestTimer = createTimer(
            onRequestTimerTick,
            project.configuration.timeForRequest
        )
    }

    override fun resetAliveTimer() {
        aliveTimer?.cancel()
        aliveTimer = null

        val project = stateManager.activeProject
        aliveTimer = createTimer(
            onAliveTimerTick,
            project.configuration.aliveTimeout
        )
    }

    override fun startTimers() = runBlocking {
        val project = stateManager.activeProject
        aliveTimer = createTimer(
            onAliveTimerTick,
            project.configuration.aliveTimeout
        )
        requestTimer = createTimer(
            onRequestTimerTick,
            project.configuration.timeForRequest
        )
        // Activity timer period in milliseconds
        activityTimer = createTimer(
            onActivityTimerTick,
            15000L
        )
        currencyAccrualTimer = createTimer(
            onCurrencyAccrualTimerTick,
            project.configuration.currencyAggregationTimeout
        )
    }

    override fun stopTimers() {
        aliveTimer?.cancel()
        aliveTimer = null
        requestTimer?.cancel()
        requestTimer = null
        activityTimer?.cancel()
        activityTimer = null
        currencyAccrualTimer?.cancel()
        currencyAccrualTimer = null
    }

    /**
     * The first run comes after one full period and then repeats at that period in milliseconds,
     * so a timeout of 5000 first fires at 5 s and then every 5 s; java.util.Timer rejects a period
     * of zero or less.
     */
    private fun createTimer(action: (() -> Unit)?, timeout: Long): TimerTask {
        val task = object : TimerTask() {
            override fun run() {
                action?.invoke()
            }
        }
        timer.schedule(task, timeout, timeout)
        return task
    }
}
