/*
 * Signs a parameter map by putting an MD5 digest of its sorted pairs under "sign". Any earlier
 * sign is replaced first, so signing twice gives the same result.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.tools.MD5;

import java.util.Map;
import java.util.TreeMap;

public class RequestSigner {
    private static final String KEY_SIGN = "sign";

    /** Puts "sign" = MD5 of "k1=v1&k2=v2..." over the other parameters sorted by name. */
    public static void addSign(Map<String, String> params) {
        params.remove(KEY_SIGN);
        params.put(KEY_SIGN, sign(params));
    }

    /** The signature of the parameters, "sign" itself left out. */
    private static String sign(Map<String, String> params) {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // A TreeMap cannot hold a null key, so null keys are skipped and never signed.
            if (e.getKey() != null && !KEY_SIGN.equals(e.getKey())) sorted.put(e.getKey(), e.getValue());
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            // Null values are signed as empty: usr null and timestamp 100 give the string
            // timestamp=100&usr=.
            sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        return MD5.md5(sb.toString());
    }
}
