/*
 * Makes the request signature as the MD5 hex of the parameters, the body and the secret key joined
 * together.
 */
package com.eltenix.core.network;

import com.eltenix.core.utils.encoding.Md5Hasher;

import java.util.Map;
import java.util.TreeMap;

public class Signer {
    /**
     * Creating sign
     * @param parameters
     * @param postData
     * @param secretKey
     * @return String
     */
    public static String sign(TreeMap<String,Object> parameters, byte[] postData, String secretKey) {
        StringBuilder signBuilder = new StringBuilder();

        // Pairs are joined with no separators and the values are not encoded. Example: {a:1, b:2}
        // with key K hashes "a=1b=2K".
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            signBuilder.append(entry.getKey());
            signBuilder.append("=");
            signBuilder.append(entry.getValue());
        }

        if (postData != null) {
            // The plain body, decoded with the default charset, is signed, not the gzipped bytes
            // that are sent.
            signBuilder.append(new String(postData));
        }

        signBuilder.append(secretKey);

        return Md5Hasher.md5Hex(signBuilder.toString());
    }
}
