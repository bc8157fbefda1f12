/*
 * Wraps the Play install referrer client. startConnection binds to the service asynchronously and
 * records the outcome in the connected flag, which getReferrerParams checks before touching the
 * client; endConnection ends the binding whatever the flag says. Once connected, getReferrerParams
 * fetches the raw referrer string, URL-decodes it as UTF-8 and hands it to the injected
 * ReferrerParser, returning the parsed properties as a map. Callers must wait for
 * onConnectionResult(true) before reading params, or they get an empty map.
 */
package com.eltenix.core.logic.referrer;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.eltenix.core.data.consts.ReferralProperty;
import com.eltenix.core.utils.log.CoreLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class ReferrerClient {
    private InstallReferrerClient client;
    private ReferrerParser parser;
    /**
     * Written only inside the state listener callbacks, so it stays false until the service
     * reports that setup has finished.
     */
    private boolean connected = false;

    public ReferrerClient(Context context, ReferrerParser parser) {
        this.client = InstallReferrerClient
            .newBuilder(context).build();
        this.parser = parser;
    }

    public void startConnection(final InstallReferrerListener listener) {
        // Skipped while already connected, so repeated calls do not open a second binding.
        if (client != null && !connected) {
            try {
                client.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        switch(responseCode) {
                            // Response codes other than the three listed leave connected as it
                            // was, and the listener still receives that value.
                            case InstallReferrerClient.InstallReferrerResponse.OK: {
                                connected =  true;
                                break;
                            }
                            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                connected = false;
                        }
                        if (listener != null) {
                            listener.onConnectionResult(connected);
                        }
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        connected = false;
                        if (listener != null) {
                            listener.onInstallReferrerServiceDisconnected();
                        }
                    }
                });
            } catch (Exception ex) {
                // A failure to start is only logged, and the listener is not called in that case.
                CoreLog.e("ElteNix", ex.toString());
            }
        }
    }

    public void endConnection() {
        // Also ends a binding whose setup has not finished or whose service has disconnected.
        if (client != null) {
            client.endConnection();
        }

        CoreLog.d("ElteNix", "Referrer client end connection");
    }

    public HashMap<ReferralProperty, String> getReferrerParams() throws RemoteException {
        HashMap<ReferralProperty, String> result = new HashMap<>();

        if (client != null && connected) {
            // getInstallReferrer can throw RemoteException, which propagates to the caller as this
            // method declares.
            ReferrerDetails details = client.getInstallReferrer();
            String referrerString = details.getInstallReferrer();

            try {
                // Decoding comes before parsing, so the parser sees utm_source=x&utm_medium=y
                // rather than utm_source%3Dx%26utm_medium%3Dy.
                referrerString = URLDecoder.decode(referrerString, "UTF-8");
                HashMap<ReferralProperty, String> params = parser.parseReferrer(referrerString);

                result.putAll(params);
            } catch (UnsupportedEncodingException ex) {
                CoreLog.e("ElteNix", "Could not decode a parameter into UTF-8");
            }
        } else if (!connected) {
            CoreLog.e("ElteNix", "Referrer client is not connected");
        } else {
            CoreLog.e("ElteNix", "Referrer client was not built");
        }

        // Always a fresh map, and it is empty on every not-connected or decoding-failure path.
        return result;
    }
}
