/*
 * Why a game session ended; sent as its reason code.
 */
package com.eltenix.core.data.consts;

public enum EndSessionEvent {
    Background(0),
    Timeout(1);

    private final int reasonCode;

    EndSessionEvent(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
