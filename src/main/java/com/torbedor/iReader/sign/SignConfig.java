/*
 * parse returns null for a body without headCard, instead of a config whose card flag merely
 * defaults to false.
 */
package com.torbedor.iReader.sign;

import com.alibaba.fastjson.JSONObject;

/** The head-card config of the day (read-time endpoint): card on or off, the user's signed-day count. */
public class SignConfig {
    public boolean headCard;
    public int signDays;
    public String date;

    /** {"code":0,"body":{...}}; null when unusable. */
    public static SignConfig parse(String json) {
        JSONObject body = SignUtil.body(json);
        if (body == null || !body.containsKey("headCard")) return null;
        return SignUtil.convert(body, SignConfig.class);
    }
}
