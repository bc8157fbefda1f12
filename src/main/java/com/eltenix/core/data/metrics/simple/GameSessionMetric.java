/*
 * Records one session as a metric with its length and the reason codes of its start and end
 * events.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.EndSessionEvent;
import com.eltenix.core.data.consts.StartSessionEvent;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;

public final class GameSessionMetric extends Metric {

	private static final long serialVersionUID = 3534202138558134410L;

	/**
	 * Ends the session at the current time in milliseconds and subtracts no paused time.
	 */
	public GameSessionMetric(long sessionStart, StartSessionEvent startEvent, EndSessionEvent endEvent){
		this(sessionStart, startEvent, DeviceUtils.getCurrentUnixTimeInMillis(), endEvent, 0L);
	}
	
	public GameSessionMetric(long sessionStart, StartSessionEvent startEvent, long sessionEnd, EndSessionEvent endEvent, long sessionPause){
		super("Game Session", "gs");

        // Length is the span minus paused time, e.g. start 1000, end 61000, pause 10000 gives
        // 50000; nothing clamps it, so a pause longer than the span gives a negative length.
        long sessionLength = (sessionEnd - sessionStart) - sessionPause;
        addParameter("length", sessionLength);
        addParameter("startReason", startEvent.getReasonCode());
        addParameter("endReason", endEvent.getReasonCode());
	}
}
