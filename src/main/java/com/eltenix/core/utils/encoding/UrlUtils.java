/*
 * Small URL string helpers. urlEncode delegates to URLEncoder, encode does the same without
 * throwing, and normalize currently passes text through.
 */
package com.eltenix.core.utils.encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtils {

    public static String urlEncode(String value, String encoding) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, encoding);
    }

    /**
     * Returns value unchanged, and the encoding argument is not used.
     */
    public static String normalize(String value, String encoding){
        return value;
    }

    /**
     * URL-encodes like urlEncode, but gives the value back unchanged (null stays null) instead of
     * throwing.
     */
    public static String encode(String value, String encoding) {
        try {
            return urlEncode(value, encoding);
        } catch (Exception e) {
            return value;
        }
    }

}
