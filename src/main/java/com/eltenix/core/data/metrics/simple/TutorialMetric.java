/*
 * Records a tutorial step: the step number is kept for getStep and added as a parameter before
 * putSessionId is called.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

public final class TutorialMetric extends Metric {

    private static final long serialVersionUID = 3534202138558134410L;
    private int step;

    public TutorialMetric(int step) {
        super("Tutorial", "tr");
        this.step = step;

        addParameter("step", step);
        putSessionId();
    }

    public int getStep() {
        return step;
    }
}
