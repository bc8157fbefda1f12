/*
 * Runs one HTTP request on an AsyncTask background thread and hands the Response to an
 * OnRequestSend listener. doInBackground first checks the INTERNET permission, then sendRequest
 * opens the request's full URL. For POST it sends the gzipped body and reads the reply as text.
 * Any failure, including a missing permission, is reported as a Response with code 0 and an empty
 * message. When the request waits for a redirect, its Location header is copied into the Response.
 */
package com.eltenix.core.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CoreAsyncTask extends AsyncTask<Request, Object, Response> {
    // Debug name of the class
    public static final String TAG = "CoreAsyncTask";

    private OnRequestSend listener;

    public CoreAsyncTask(OnRequestSend listener) {
        super();
        this.listener = listener;
    }

    private Response sendRequest (Request request) {
        HttpURLConnection httpConnection = null;

        try {
            URL url = new URL(request.getFullUrl());
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setConnectTimeout(10000);
            // Redirects are not followed when the caller waits for one, so the 3xx reply and its
            // Location header stay readable.
            httpConnection.setInstanceFollowRedirects(!request.isWaitRedirect());
            CoreLog.d("ElteNix", "URL: " + url.toString());

            // A body is written only for POST with non-null data. The log shows the plain bytes,
            // but the body sent is gzipped.
            if (request.getHttpMethod() == HttpMethod.POST && request.getPostData() != null) {
                CoreLog.d("ElteNix", "POST: " + new String(request.getPostData()));
                httpConnection.setDoOutput(true);
                OutputStream os = httpConnection.getOutputStream();
                os.write(request.getZippedPostData());
                os.flush();
                os.close();
            }

            CoreLog.d("ElteNix", "Code: " + httpConnection.getResponseCode());
            // HttpURLConnection throws here for error statuses, and the catch turns that into the
            // code-0 response.
            String response = readStream(httpConnection.getInputStream());
            CoreLog.d("ElteNix", "Response: " + response);

            Response responseObject = new Response(httpConnection.getResponseCode(), response);
            if (request.isWaitRedirect()) {
                String redirectUrl = httpConnection.getHeaderField("Location");
                responseObject.setRedirectUrl(redirectUrl);
            }
            return responseObject;
        } catch (Exception e) {
            e.printStackTrace();
            CoreLog.e("ElteNix", e.toString());
            // Code 0 marks a request that never got a readable reply.
            return new Response(0, "");
        }
        finally {
            if (httpConnection != null) {
                // Runs on both the success path and the error path, so the connection is always
                // released.
                httpConnection.disconnect();
            }
        }
    }

    private static String readStream(InputStream is) throws IOException {
        byte[] bytes = new byte[4096];
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int bytesRead;
        // Reads 4096-byte chunks until read returns no more bytes.
        while((bytesRead = is.read(bytes)) > 0) {
            bo.write(bytes, 0, bytesRead);
        }
        // Decodes the bytes with the platform's default charset.
        return new String(bo.toByteArray());
    }

    @Override
    public Response doInBackground(Request... r) {
        Request request = r[0];

        Context context = SDKClient.getInstance().getContext();
        // Checked on every call, so a missing manifest permission gives code 0 instead of a
        // network exception.
        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            CoreLog.e("ElteNix", "Permission denied (missing INTERNET permission?)");
            return new Response(0, "");
        }

        Response response = null;
        // A null request gives a null response, and the listener receives that null.
        if (request != null) {
            response = sendRequest(request);
        }

        return response;
    }


    @Override
    public void onPostExecute(Response response) {
        super.onPostExecute(response);
        // Runs on the UI thread after doInBackground, as AsyncTask does, and the listener is
        // optional.
        if (this.listener != null) {
            this.listener.OnSend(response);
        }
    }
}
