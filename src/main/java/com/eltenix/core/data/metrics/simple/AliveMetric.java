/*
 * Metric named Alive with code al, carrying no parameters.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

public class AliveMetric extends Metric {
    public AliveMetric() {
        super("Alive", "al");
    }
}
