/*
 * Reads one flag once, at construction. The constructor is package-private so ConfigMgr builds it,
 * and a missing key counts as enabled.
 */
package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.DB.SPHelper;

/** App-wide settings, read from preferences. */
public class GeneralConfig {
    /** Whether the community-message tip may show over the main tab bar. */
    public boolean mEnableCommunityTip;

    GeneralConfig(SPHelper sp) {
        mEnableCommunityTip = sp.getBoolean("general_enable_community_tip", true);
    }
}
