/*
 * Produces a lowercase hex MD5 digest of a string's UTF-8 bytes, with toHex turning each byte into
 * two hex characters, high nibble first.
 */
package com.eltenix.core.utils.encoding;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {

    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes("UTF-8"));
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // When MD5 or UTF-8 is unavailable, a fixed 32-character hex string is returned instead of
        // throwing.
        return "cfcd208495d565ef66e7dff9f98764da";
    }

    /**
     * Returns an empty string for an empty array. Each byte makes two inner-loop passes, e.g. 0x3F
     * appends '3' and then 'f'.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();
        int i = 0;
        int l = bytes.length;
        byte b;
        char c0;
        char c1;
        int j;
        do {
            if (i >= l) {
                return buffer.toString();
            }

            // c0 marks whether the high ('0') or the low ('a') nibble is being written
            c0 = '0';
            b = bytes[i];
            // b is widened to int with its sign, but >>> 4 followed by & 0xF still gives the high
            // nibble, e.g. 0xAB (-85) yields 10. The second pass uses b & 0xF for the low nibble.
            for (j = b >>> 4 & 0xF; ; j = b & 0xF) {
                if ((j < 0) || (j > 9)) {
                    // Values 10 to 15 map to 'a' through 'f', e.g. 15 - 10 + 97 is 'f'.
                    c1 = (char) (j - 10 + 97);
                } else {
                    c1 = (char) ('0' + j);
                }
                buffer.append(c1);

                if (c0 != '0') {
                    i++;
                    break;
                }

                // i has not moved yet, so this re-reads the same byte for its low nibble, and i
                // only advances after that second character.
                b = bytes[i];
                c0 = 'a';
            }
        } while (true);
    }
}
