/*
 * Why a game session started; sent as its reason code.
 */
package com.eltenix.core.data.consts;

public enum StartSessionEvent {
    Launch(0),
    Resume(1);

    private final int reasonCode;

    StartSessionEvent(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
