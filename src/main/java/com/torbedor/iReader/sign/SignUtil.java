package com.torbedor.iReader.sign;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Sign helpers: today's key, the user id, local defaults and the parsers of the server answers. */
public class SignUtil {
    private static final String TAG = "Sign";

    /** Today as yyyyMMdd. */
    public static String getToday() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** The user id is the account's user name ("" when logged out). */
    public static String getUserId() {
        String name = Account.getInstance().getUserName();
        return name == null ? "" : name;
    }

    public static void log(String msg) {
        LOG.D(TAG, msg);
    }

    public static DigestData getDefaultDigest() {
        DigestData d = new DigestData();
        d.isDefault = true;
        return d;
    }

    public static SignData getDefaultSignData() {
        SignData d = new SignData();
        d.isDefault = true;
        d.userId = getUserId();
        d.date = getToday();
        return d;
    }

    /** {"code":0,"body":{"is_signed","cacheTime","tipList":[..],"btnList":[..]}}; null when unusable. */
    public static SignData parseSignData(String json) {
        JSONObject body = body(json);
        if (body == null || !body.containsKey("is_signed")) return null;
        SignData d = new SignData();
        d.userId = getUserId();
        d.date = getToday();
        d.is_signed = body.getBooleanValue("is_signed");
        d.cacheTime = body.getIntValue("cacheTime");
        JSONArray tips = body.getJSONArray("tipList");
        JSONArray btns = body.getJSONArray("btnList");
        applyTipsAndButtons(d, tips == null ? null : tips.toJSONString(), btns == null ? null : btns.toJSONString());
        return d;
    }

    /** Puts the saved tip list and the first button of the saved button list back into the data. */
    public static void applyTipsAndButtons(SignData data, String tipJson, String buttonJson) {
        if (data == null) return;
        try {
            if (!StringHelper.isEmpty(tipJson)) {
                data.tipList = JSON.parseArray(tipJson, SignData.SignDigestInfo.class);
                data.tipListStr = tipJson;
            }
        } catch (Exception e) {
            log("bad tip list " + e);
        }
        try {
            JSONArray btns = StringHelper.isEmpty(buttonJson) ? null : JSON.parseArray(buttonJson);
            if (btns != null && btns.size() > 0) {
                JSONObject b = btns.getJSONObject(0);
                data.buttonText = b.getString("text");
                data.buttonUrl = b.getString("url");
                data.buttonIconUrl = b.getString("icon");
                data.btnListStr = buttonJson;
            }
        } catch (Exception e) {
            log("bad button list " + e);
        }
    }

    /** The "body" object of a {"code":0,...} answer, or null for a failed or malformed answer. */
    static JSONObject body(String json) {
        if (StringHelper.isEmpty(json)) return null;
        try {
            JSONObject root = JSON.parseObject(json);
            if (root == null || root.getIntValue("code") != 0) return null;
            return root.getJSONObject("body");
        } catch (Exception e) {
            log("bad answer " + e);
            return null;
        }
    }

    static <T> T convert(JSONObject body, Class<T> cls) {
        try {
            return body.toJavaObject(cls);
        } catch (Exception e) {
            log("bad " + cls.getSimpleName() + " " + e);
            return null;
        }
    }
}
