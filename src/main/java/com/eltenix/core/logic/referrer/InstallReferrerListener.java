/*
 * Callbacks reporting whether the install referrer service connected, and when it later
 * disconnects.
 */
package com.eltenix.core.logic.referrer;

public interface InstallReferrerListener {
    void onConnectionResult(boolean isConnected);
    void onInstallReferrerServiceDisconnected();
}
