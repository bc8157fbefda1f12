/*
 * Stand-in for the Google Play install-referrer client (com.android.installreferrer:installreferrer),
 * which is not served here. It plays the store's part on this host: the referrer that the store
 * recorded for the install is given with setStoreReferrer (by a test or the example); with none
 * recorded, the connection reports SERVICE_UNAVAILABLE as on a device without the store.
 */
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

public abstract class InstallReferrerClient {

    /** Response codes of the setup callback, as the library gives them. */
    public static final class InstallReferrerResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
        public static final int DEVELOPER_ERROR = 3;
        public static final int PERMISSION_ERROR = 4;

        private InstallReferrerResponse() {
        }
    }

    private static volatile ReferrerDetails storeRecord;

    /** Records, as the store would, the referrer of this install; null clears it. */
    public static void setStoreReferrer(String referrer, long clickSeconds, long installBeginSeconds) {
        storeRecord = referrer == null ? null : new ReferrerDetails(referrer, clickSeconds, installBeginSeconds, false);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract boolean isReady();

    public abstract void startConnection(InstallReferrerStateListener listener);

    public abstract void endConnection();

    public abstract ReferrerDetails getInstallReferrer() throws RemoteException;

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            return new StoreClient();
        }
    }

    private static final class StoreClient extends InstallReferrerClient {
        private boolean ready;

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void startConnection(InstallReferrerStateListener listener) {
            ready = storeRecord != null;
            listener.onInstallReferrerSetupFinished(ready ? InstallReferrerResponse.OK
                    : InstallReferrerResponse.SERVICE_UNAVAILABLE);
        }

        @Override
        public void endConnection() {
            ready = false;
        }

        @Override
        public ReferrerDetails getInstallReferrer() throws RemoteException {
            ReferrerDetails details = storeRecord;
            if (!ready || details == null) {
                throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
            }
            return details;
        }
    }
}
