package com.eltenix.analytics.internal.services

/**
 * The periodic alive, request, activity and currency accrual ticks.
 */
internal interface ITimerService {
    var onAliveTimerTick: (() -> Unit)?

    var onRequestTimerTick: (() -> Unit)?

    var onActivityTimerTick: (() -> Unit)?

    var onCurrencyAccrualTimerTick: (() -> Unit)?

    fun resetTimers()

    fun resetRequestTimer()

    fun resetAliveTimer()

    fun startTimers()

    fun stopTimers()
}
