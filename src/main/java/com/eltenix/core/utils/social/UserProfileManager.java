/*
 * Fetches the current user's Facebook profile as JSON without a compile-time dependency on the
 * Facebook SDK. The current access token is looked up by reflection, a Graph API URL is built from
 * its user ID and token, and the request runs on a CoreAsyncTask whose response is parsed and
 * handed to a ProfileCallback. One shared instance is handed out through getInstance.
 */
package com.eltenix.core.utils.social;

import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.utils.log.CoreLog;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class UserProfileManager {
    private static UserProfileManager instance;

    public static UserProfileManager getInstance() {
        if (instance == null) {
            instance = new UserProfileManager();
        }
        return instance;
    }

    /**
     * The callback is only called after a successful request whose body parses as JSON. Every
     * other failure ends without calling it.
     */
    public void fetchProfile(final ProfileCallback callback) {
        try {
            // If the Facebook SDK class is absent, the ClassNotFoundException is swallowed by the
            // outer catch, so the callback is never called.
            Class facebookClass = Class.forName("com.facebook.AccessToken");

            Method getCurrentAccessToken = facebookClass.getMethod("getCurrentAccessToken");
            // Invoked with a null target because getCurrentAccessToken is static. When no user is
            // logged in, a null token makes the next getMethod call throw, which is silently
            // ignored.
            Object accessToken = getCurrentAccessToken.invoke(null);

            Method getUserId = accessToken.getClass().getMethod("getUserId");
            String userId = (String) getUserId.invoke(accessToken);

            Method getToken = accessToken.getClass().getMethod("getToken");
            String token = (String) getToken.invoke(accessToken);

            String url = "https://graph.facebook.com/v2.7/" + userId + "/?access_token=" + token;

            Request request = new Request(url);
            new CoreAsyncTask(new OnRequestSend() {
                @Override
                public void OnSend(Response response) {
                    try {
                        // A response body that is not valid JSON is only logged.
                        callback.onResult(new JSONObject(response.getResponseMessage()));
                    } catch (Exception e) {
                        CoreLog.e("ElteNix", e.toString());
                    }
                }
            }).execute(request);
        } catch (Exception ignored) {
        }
    }
}
