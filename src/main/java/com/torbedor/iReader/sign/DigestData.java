/*
 * Parses a digest list answer into entries that keep type 0 and isDefault false, since the parser
 * sets neither.
 */
package com.torbedor.iReader.sign;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.tools.StringHelper;

import java.util.ArrayList;
import java.util.List;

/** One shelf digest: a book quote with picture and link (type 0) or the day's calendar (type 1). */
public class DigestData {
    public int mDataType;
    public boolean isDefault;
    public CalendarBean mCalendar;
    public long mEndTime;
    public String mDigest;
    public String mPic;
    public String mUrl;

    /** {"code":0,"body":{"list":[{"digest","pic","url","endTime"}]}}; null when unusable. */
    public static List<DigestData> parseBookDigestList(String json) {
        JSONObject body = SignUtil.body(json);
        JSONArray arr = body == null ? null : body.getJSONArray("list");
        // Null only when the body or the list is absent; an empty list gives an empty result.
        if (arr == null) return null;
        List<DigestData> list = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            // Null entries and entries with empty digest text are skipped, so the result can be
            // shorter than the array.
            if (o == null || StringHelper.isEmpty(o.getString("digest"))) continue;
            DigestData d = new DigestData();
            d.mDigest = o.getString("digest");
            d.mPic = o.getString("pic");
            d.mUrl = o.getString("url");
            // A missing endTime becomes 0, which DigestTimeUtil.isExpired treats as already
            // expired.
            d.mEndTime = o.getLongValue("endTime");
            list.add(d);
        }
        return list;
    }
}
