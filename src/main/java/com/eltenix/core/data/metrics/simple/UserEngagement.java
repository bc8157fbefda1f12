/*
 * Metric holding an engagement length in milliseconds; putSessionId is called before the length is
 * added.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

public class UserEngagement extends Metric{

    public UserEngagement(long milliseconds) {
        super("UserEngagement", "ue");
        putSessionId();
        addParameter("length", milliseconds);
    }
}
