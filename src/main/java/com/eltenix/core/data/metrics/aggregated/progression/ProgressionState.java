/*
 * Lifecycle of a progression record. Only Closed records are ever emitted.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

public enum ProgressionState {
    Opened, Closing, Closed
}
