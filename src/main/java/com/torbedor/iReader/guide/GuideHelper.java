/*
 * Records in preferences, per guide id, whether that guide has been shown; shouldShow reads the
 * flag and setShown sets it.
 */
package com.torbedor.iReader.guide;

import com.torbedor.iReader.DB.SPHelper;

/** Each guide shows once: whether it was shown is kept in preferences per guide id. */
public class GuideHelper {

    /** flag is the caller's guide kind (1002 for the tab-bar guide); the record is per id. */
    public static boolean shouldShow(String guideId, int flag) {
        // An unset key reads as false, so any id never marked is due.
        return !SPHelper.getInstance().getBoolean(key(guideId), false);
    }

    public static void setShown(String guideId) {
        SPHelper.getInstance().setBoolean(key(guideId), true);
    }

    /** The discover-change guide keeps the key MainTabFragment reads. */
    private static String key(String guideId) {
        // Every other id gets a key built from its name; for example "splash" gives
        // "has_show_splash".
        return "guide_discover_changed".equals(guideId) ? "has_show_discover_change_guide" : "has_show_" + guideId;
    }
}
