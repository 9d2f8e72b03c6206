/*
 * Callback for the stages of one reward video from a single ad source: load, show, completion,
 * reward check, clicks and close, or onNoVideo when nothing can be played.
 */
package com.torbedor.iReader.business.rewardVideo;

/**
 * Events of one reward video, from the source that plays it (source = the source key, e.g. "ttReward", "GDT").
 */
public interface IVideoListener {
    void onVideoLoad(String source);

    void onVideoShow(String source);

    void onVideoComplete(String source);

    void onVideoClose(String source, boolean whilePlaying);

    void onRewardVerify(String source);

    void onClickSee(String source, boolean videoEnded);

    void onClickDownload(String source);

    void onNoVideo(String source, String msg);
}
