/*
 * Singleton entry point that asks RewardVideoManager2 to preload a rewarded video for a position,
 * using the activity PluginRely reports as current and passing no source override or callback.
 */
package com.torbedor.iReader.business.rewardVideo;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

/**
 * 激励视频预加载器,用于预加载激励视频
 */
public class RewardVideoPreloader {
    private static RewardVideoPreloader instance;

    public static RewardVideoPreloader getInstance() {
        if (instance == null) {
            synchronized (RewardVideoPreloader.class) {
                if (instance == null) {
                    instance = new RewardVideoPreloader();
                }
            }
        }
        return instance;
    }

    /**
     * 预加载激励视频
     *
     * @param position 广告位置
     * @param codeId   代码ID
     */
    public void preLoad(String position, String codeId) {
        LOG.D(RewardVideoManager2.TAG, "performPreLoadRewardVideo " + position);
        // The shared one-second debounce applies here, and this call overwrites the stored
        // position and clears the stored callback, so a show requested within a second afterwards
        // is dropped.
        RewardVideoManager2.getInstance().preLoadOrShowAd(PluginRely.getCurrActivity(), true, position, codeId, null, null);
    }

    /**
     * 预加载激励视频
     *
     * @param position 广告位置
     */
    public void preLoad(String position) {
        LOG.D(RewardVideoManager2.TAG, "performPreLoadRewardVideo " + position);
        RewardVideoManager2.getInstance().preLoadOrShowAd(PluginRely.getCurrActivity(), true, position, null, null, null);
    }
}
