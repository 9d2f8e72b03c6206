/*
 * Joins a map into a URL-encoded query string and appends raw extra text to it.
 */
package es;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlParamBuilder {
    /** "k1=v1&k2=v2" (URL-encoded, in the map's order), followed by the raw text extra when it isn't empty. */
    public static String buildQuery(Map<String, String> params, String extra) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            }
        }
        if (extra != null && !extra.isEmpty()) {
            // For example, params a→1 and b→"x y" with extra "c=2" or "&c=2" both give
            // "a=1&b=x+y&c=2"; no params with "c=2" gives "c=2".
            if (sb.length() > 0 && !extra.startsWith("&")) sb.append('&');
            sb.append(extra);
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            // Null keys and null values encode as empty strings.
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
