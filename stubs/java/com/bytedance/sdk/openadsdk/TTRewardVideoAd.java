// Stand-in for the TT (Pangle) ad SDK's TTRewardVideoAd: a loaded reward video.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public interface TTRewardVideoAd {
    void setShowDownLoadBar(boolean show);

    void setDownloadListener(TTAppDownloadListener listener);

    void setRewardAdInteractionListener(RewardAdInteractionListener listener);

    void showRewardVideoAd(Activity activity);

    interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName);

        void onSkippedVideo();
    }
}
