/*
 * Fills a request's parameter map in place with the user and the time, then signs it.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.tools.DATE;

import java.util.Map;

public class AccountParamHelper {
    /** Adds the user name and the timestamp to the map, then signs it. */
    public static void appendParams(Map<String, String> params) {
        // When no one is signed in this value is null, which the signature treats as empty.
        params.put("usr", Account.getInstance().getUserName());
        params.put("timestamp", String.valueOf(DATE.getFixedTimeStamp()));
        RequestSigner.addSign(params);
    }
}
