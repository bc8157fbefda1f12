/*
 * Gender of a user profile; the profile stores the code (0 unknown, 1 male, 2 female).
 */
package com.eltenix.core.data.consts;

public enum Gender {
    Unknown(0),
    Male(1),
    Female(2);

    private final int reasonCode;

    Gender(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
