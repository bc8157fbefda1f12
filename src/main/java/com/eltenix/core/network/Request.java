/*
 * Describes one HTTP call: a base URL, query parameters sorted by key, an optional POST body, and
 * flags for signing and for waiting on a redirect. CoreAsyncTask reads getFullUrl, the method and
 * the gzipped body to send the call. When signing is on, getFullUrl adds an "s" parameter computed
 * by Signer from the same parameters, the plain body and the SDK secret key.
 */
package com.eltenix.core.network;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.encoding.UrlUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public class Request {
    // Debug name of the class
    public static final String TAG = "Request";

    // URL
    private String url;

    /**
     * A TreeMap keeps keys sorted, so the URL and the signature list the parameters in the same
     * order.
     */
    private TreeMap<String,Object> parameters;
    private byte[] postData;

    /**
     * GET is the default. Both the body constructor and setPostData switch to POST.
     */
    private HttpMethod httpMethod = HttpMethod.GET;

    private boolean needSigned = false;
    private boolean waitRedirect = false;

    public Request(String url) {
        this.url = url;
        this.parameters = new TreeMap<>();
    }

    public Request(String url, byte[] postData) {
        httpMethod = HttpMethod.POST;
        this.url = url;
        this.postData = postData;
        this.parameters = new TreeMap<>();
    }

    /**
     * Add parameter
     * @param key
     * @param value
     */
    public void addParameter(String key, Object value) {
        // A null key or null value is dropped silently.
        if (key != null && value != null) {
            parameters.put(key, value);
        }
    }

    public String getUrl() { return url; }

    public byte[] getPostData() {
        return postData;
    }

    public byte[] getZippedPostData() {
        // If compression fails, the plain body is returned. A null body makes the write fail, so
        // null comes back.
        byte[] result = postData;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            OutputStream gzip = new GZIPOutputStream(bo);
            gzip.write(postData);
            gzip.flush();
            gzip.close();
            result = bo.toByteArray();
            bo.close();
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
        }
        return result;
    }

    public HttpMethod getHttpMethod() { return httpMethod; }

    public boolean isNeedSigned() { return needSigned; }

    public void setPostData(byte[] data) {
        this.httpMethod = HttpMethod.POST;
        this.postData = data;
    }

    /**
     * Get full url
     * @return String
     */
    public String getFullUrl() {
        StringBuilder sign = new StringBuilder();

        // Builds "?k=v&" pairs. The keys go in as they are, and only the values are URL-encoded as
        // UTF-8.
        if (this.parameters.size() > 0) {
            sign.append("?");
            try {
                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    sign.append(entry.getKey());
                    sign.append("=");
                    sign.append(entry.getValue() == null ? "" : UrlUtils.urlEncode(entry.getValue().toString(), "UTF-8"));
                    sign.append("&");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A missing secret key turns off signing even when needSigned is set.
        if (needSigned && SDKClient.getInstance().getSecretKey() != null) {
            String secretKey = SDKClient.getInstance().getSecretKey();
            if (sign.length() == 0) {
                sign.append("?");
            }
            // The signature parameter reuses the trailing '&' left by the loop.
            sign.append("s").append("=").append(Signer.sign(parameters, postData, secretKey));
        } else if (sign.length() > 0) {
            // Without a signature, the trailing '&' is trimmed.
            sign.deleteCharAt(sign.length() - 1);
        }

        if (sign.length() == 0) {
            return url;
        }
        // Example: url "base" with parameters b=2 and a=1, unsigned, gives "base/?a=1&b=2".
        return url + "/" + sign.toString();
    }

    public void setNeedSigned(boolean isNeedSigned) {
        this.needSigned = isNeedSigned;
    }

    /**
     * Parameters with the same key take the other request's value.
     */
    public void copyParametersFromRequest(Request request) { parameters.putAll(request.parameters); }

    public void setNeedRedirect(boolean needRedirect) {
        this.waitRedirect = needRedirect;
    }

    public boolean isWaitRedirect() {
        return waitRedirect;
    }
}
