/*
 * Entry point of one ad source for playing a reward video in an activity and reporting its events
 * to an IVideoListener.
 */
package com.torbedor.iReader.business.rewardVideo;

import android.app.Activity;

/**
 * One ad source's reward-video player. posId is the code id; null means the source's code id for the position.
 */
public interface IVideoManager {
    void showAd(Activity act, String from, String posId, IVideoListener listener);

    void showAd(Activity act, boolean force, String from, String posId, IVideoListener listener);
}
