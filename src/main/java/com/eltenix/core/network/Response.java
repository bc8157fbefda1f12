/*
 * Holds the result of one request: the HTTP status, the body text, and the redirect target when
 * the request waited for one. Code 0 means the request failed before a reply could be read.
 */
package com.eltenix.core.network;

import com.eltenix.core.utils.log.CoreLog;

public class Response {
    // Debug name of the class
    public static final String TAG = "Response";

    // Response code
    public static final int CODE_OK = 200;

    private int responseCode;
    private String responseMessage;

    /**
     * Stays null unless the request waited for a redirect. It can also be null when the reply had
     * no Location header.
     */
    private String redirectUrl;

    // Constructor
    public Response(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        CoreLog.d("ElteNix", "Request send. Code: " + this.responseCode);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("Code: ").append(responseCode).append(" Message: ").append(responseMessage).toString();
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getRedirectUrl() {
        return this.redirectUrl;
    }
}
