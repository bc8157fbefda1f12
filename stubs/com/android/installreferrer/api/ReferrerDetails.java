/*
 * Stand-in for the Google Play install-referrer library's answer (see InstallReferrerClient): the
 * referrer string the store recorded, with its click and install-begin times.
 */
package com.android.installreferrer.api;

public class ReferrerDetails {
    private final String installReferrer;
    private final long referrerClickTimestampSeconds;
    private final long installBeginTimestampSeconds;
    private final boolean googlePlayInstantParam;

    ReferrerDetails(String installReferrer, long clickSeconds, long installBeginSeconds, boolean instant) {
        this.installReferrer = installReferrer;
        this.referrerClickTimestampSeconds = clickSeconds;
        this.installBeginTimestampSeconds = installBeginSeconds;
        this.googlePlayInstantParam = instant;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }

    public long getReferrerClickTimestampSeconds() {
        return referrerClickTimestampSeconds;
    }

    public long getInstallBeginTimestampSeconds() {
        return installBeginTimestampSeconds;
    }

    public boolean getGooglePlayInstantParam() {
        return googlePlayInstantParam;
    }
}
