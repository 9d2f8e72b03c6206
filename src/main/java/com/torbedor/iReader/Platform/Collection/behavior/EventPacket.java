/*
 * Holds one behaviour event and serializes it to a compact JSON string with single-letter keys. It
 * is stamped at construction with the device clock shifted by NetConfig.serverTimeOffset, and the
 * current account's user name is attached when serialized.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import com.torbedor.iReader.account.Account;
import com.torbedor.net.NetConfig;

import org.json.JSONObject;

public class EventPacket {
    protected String action;
    protected String page;
    protected long timestamp;
    protected int serialNumber;

    public EventPacket(String action, String page) {
        this.action = action;
        this.page = page;
        // The offset is applied once, here, so the stamp stays fixed even if serialization happens
        // much later.
        this.timestamp = System.currentTimeMillis() + NetConfig.serverTimeOffset;
    }

    /**
     * Any exception, including one from the account lookup, is swallowed and yields an empty
     * string. addJson is stored as a plain string value under "s", not merged in as a nested
     * object. serialNumber is written as 0 unless a subclass or same-package code assigns it
     * first.
     */
    public String buildJson(String addJson) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("s", addJson);
            jsonObject.put("sn", serialNumber);
            jsonObject.put("a", action);
            jsonObject.put("p", page);
            jsonObject.put("d", timestamp);
            jsonObject.put("u", Account.getInstance().getUserName());
            return jsonObject.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
