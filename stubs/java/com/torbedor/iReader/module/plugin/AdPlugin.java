// Stand-in for the ad plugin, a separately shipped module the host reaches through module.proxy.AdProxy: its
// reward-video sources other than TT (only "GDT"), its chapter-end ad view and its answers to transact requests
// (reward-video preload).
package com.torbedor.iReader.module.plugin;

import android.os.Bundle;

import com.torbedor.iReader.business.rewardVideo.IVideoManager;
import com.torbedor.iReader.business.rewardVideo.RewardVideoManager2;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.IAdView;

import adconfig.AdPositionConfig;

public final class AdPlugin {
    private static final GdtRewardVideoManager GDT = new GdtRewardVideoManager();

    private AdPlugin() {
    }

    public static IVideoManager getRewardVideoManager(String source) {
        return GdtRewardVideoManager.SOURCE.equals(source) ? GDT : null;
    }

    /** A chapter-end ad of the GDT source as footer HTML; null when GDT has no code id for the position. */
    public static IAdView getAdView(final String position) {
        AdPositionConfig config = AdPositionConfig.getConfig(GdtRewardVideoManager.SOURCE);
        final String code = config == null ? null : config.getCodeId(position);
        if (code == null) return null;
        return new IAdView() {
            @Override
            public String getFooterHtml(int chapterIndex) {
                return "<div class=\"ad_footer\" data-code=\"" + code + "\">GDT ad " + code + " · " + (chapterIndex + 1) + "</div>";
            }
        };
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
