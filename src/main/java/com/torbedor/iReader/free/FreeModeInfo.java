/*
 * Immutable snapshot of one server free-mode reply, read once from a JSON object and kept together
 * with its source text so it can be stored and parsed again later.
 */
package com.torbedor.iReader.free;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The server's free-mode info for the user: the mode it holds (1 free, 0 normal), whether a switch was
 * granted (privilegeState 1), the detail page, the popup offer (id + image; none while in free mode)
 * and the ad-free privilege.
 */
public class FreeModeInfo {

    private final String json;
    private final int mode;
    private final int privilegeState;
    private final String detailUrl;
    private final String popupId;
    private final String popupImageUrl;
    private final boolean adFree;

    /**
     * fastjson's value getters give 0 or false for missing keys, so a reply without mode reads as
     * normal mode and one without adFree as no privilege; a missing popup object leaves both popup
     * fields null.
     */
    private FreeModeInfo(String json, JSONObject o) {
        this.json = json;
        mode = o.getIntValue("mode");
        privilegeState = o.getIntValue("privilegeState");
        detailUrl = o.getString("detailUrl");
        JSONObject popup = o.getJSONObject("popup");
        popupId = popup == null ? null : popup.getString("id");
        popupImageUrl = popup == null ? null : popup.getString("image");
        adFree = o.getBooleanValue("adFree");
    }

    /** The info from its JSON object text; null if it is not one. */
    public static FreeModeInfo parse(String json) {
        // Malformed text ends here as a caught parse exception, and null text ends as null either
        // way, so callers only ever get an instance or null.
        try {
            JSONObject o = JSON.parseObject(json);
            return o == null ? null : new FreeModeInfo(json, o);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The exact text this was parsed from, which FreeModeManager keeps in preferences and parses
     * again at startup.
     */
    public String toJson() {
        return json;
    }

    public int getMode() {
        return mode;
    }

    public int getPrivilegeState() {
        return privilegeState;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getPopupId() {
        return popupId;
    }

    public String getPopupImageUrl() {
        return popupImageUrl;
    }

    public boolean isAdFree() {
        return adFree;
    }
}
