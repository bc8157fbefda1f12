/*
 * Stand-in for the Google Play install-referrer library's setup listener (see InstallReferrerClient).
 */
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
