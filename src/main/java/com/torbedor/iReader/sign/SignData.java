/*
 * Holds the sign answer and helpers over tipList: display names, and finding or removing the first
 * tip of the reward type. tipListStr mirrors tipList as JSON and is rewritten when a tip is
 * removed.
 */
package com.torbedor.iReader.sign;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/** The day's sign state of one user, with the tips and the button the shelf header shows. */
public class SignData {
    public static final int TYPE_REWARD = 1001;

    public String userId;
    public String date;
    public boolean is_signed;
    public boolean isDefault;
    public String buttonText;
    public String buttonUrl;
    public String buttonIconUrl;
    public List<SignDigestInfo> tipList;
    public String tipListStr;
    public String btnListStr;
    /** Seconds the server answer stays fresh. */
    public int cacheTime;

    public static class SignDigestInfo {
        public String id;
        public String name;
        public String url;
        public int type;
        public int count;
    }

    /**
     * Excluded from JSON output, so serialising the bean writes no derived tipShowList field.
     */
    @JSONField(serialize = false)
    public List<String> getTipShowList() {
        List<String> list = new ArrayList<>();
        if (tipList != null) {
            for (SignDigestInfo info : tipList) {
                // Null entries or names become empty strings, keeping one entry per tip so that
                // list indices match tipList.
                list.add(info == null || info.name == null ? "" : info.name);
            }
        }
        return list;
    }

    @JSONField(serialize = false)
    public int getRewardTipIndex() {
        if (tipList != null) {
            for (int i = 0; i < tipList.size(); i++) {
                // The first match wins; later reward tips are neither found nor removed.
                if (tipList.get(i) != null && tipList.get(i).type == TYPE_REWARD) return i;
            }
        }
        return -1;
    }

    @JSONField(serialize = false)
    public SignDigestInfo getRewardTip() {
        int i = getRewardTipIndex();
        // tipList is non-null here, since a non-negative index could only come from it.
        return i < 0 ? null : tipList.get(i);
    }

    public void removeRewardTip() {
        int i = getRewardTipIndex();
        if (i >= 0) {
            tipList.remove(i);
            tipListStr = JSON.toJSONString(tipList);
        }
    }
}
