/*
 * Implements IAdBinder through static calls into AdPositionConfig, and passes video managers, ad
 * views and raw requests on to AdPlugin. It holds no state of its own, so every instance gives the
 * same answers.
 */
package com.torbedor.iReader.module.proxy;

import android.os.Bundle;

import com.torbedor.iReader.business.rewardVideo.IVideoManager;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.IAdBinder;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.plugin.AdPlugin;

import adconfig.AdPositionConfig;

/**
 * The host's side of the ad plugin: position configuration from AdPositionConfig; reward-video sources other than
 * TT and requests (preload) go to the plugin.
 */
public class AdProxy implements IAdBinder {

    @Override
    public boolean isCircular(String position) {
        return AdPositionConfig.isCircular(position);
    }

    @Override
    public int[] circularIndexes(String position) {
        return AdPositionConfig.getCircularIndexes(position);
    }

    @Override
    public String[] getAdSource(String position) {
        return AdPositionConfig.getSources(position);
    }

    /** null when the plugin has no player for the source. */
    public IVideoManager getRewardVideoManager(String adSource) {
        return AdPlugin.getRewardVideoManager(adSource);
    }

    /** The plugin's chapter-end ad view for the position; null when it has none. */
    public IAdView getAdView(String position) {
        return AdPlugin.getAdView(position);
    }

    /**
     * The bundle goes to the plugin unchanged; any answer comes back through the callback's
     * onReply.
     */
    public void transact(Bundle bundle, Callback callback) {
        AdPlugin.transact(bundle, callback);
    }
}
