// Stand-in for the ad plugin, a separately shipped module the host reaches through module.proxy.AdProxy: its
// reward-video sources other than TT (only "GDT") and its answers to transact requests (reward-video preload).
package com.torbedor.iReader.module.plugin;

import android.os.Bundle;

import com.torbedor.iReader.business.rewardVideo.IVideoManager;
import com.torbedor.iReader.business.rewardVideo.RewardVideoManager2;
import com.torbedor.iReader.module.idriver.Callback;

public final class AdPlugin {
    private static final GdtRewardVideoManager GDT = new GdtRewardVideoManager();

    private AdPlugin() {
    }

    public static IVideoManager getRewardVideoManager(String source) {
        return GdtRewardVideoManager.SOURCE.equals(source) ? GDT : null;
    }

    /** Preload of a GDT video: the reply names the source once loaded; any other request gets an empty reply. */
    public static void transact(Bundle bundle, Callback callback) {
        if (bundle.getInt(RewardVideoManager2.KEY_ACTION) == RewardVideoManager2.ACTION_PRELOAD
                && RewardVideoManager2.TYPE_GDT.equals(bundle.getString(RewardVideoManager2.KEY_TYPE))) {
            GDT.preload(bundle.getString(RewardVideoManager2.KEY_POSITION), bundle.getString(RewardVideoManager2.KEY_CODE_ID), callback);
        } else {
            callback.onReply(new Bundle());
        }
    }
}
