/*
 * Passes each of the ad SDK's global app-download callbacks, one call apiece, to the
 * RewardVideoManager3 singleton and keeps no state of its own. The Context given to the
 * constructor is not stored.
 */
package com.torbedor.iReader.business.rewardVideo;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAppDownloadInfo;
import com.bytedance.sdk.openadsdk.TTGlobalAppDownloadListener;

public class GlobalDownloadListener implements TTGlobalAppDownloadListener {

    public GlobalDownloadListener(Context context) {
    }

    @Override public void onInstalled(String appName, String filePath, long fileSize, int percent) {
        // Install events are passed to the manager's progress method with the app name, file path,
        // size and percent.
        RewardVideoManager3.getInstance().onDownloadProgress(appName, filePath,fileSize,percent);
    }

    // 下载完成但是没有安装
    @Override public void onDownloadFinished(TTAppDownloadInfo ttAppDownloadInfo) {
        // A finished download that has not yet been installed is reported to the manager as idle.
        RewardVideoManager3.getInstance().onDownloadIdle(ttAppDownloadInfo);
    }

    // 下载中
    @Override public void onDownloadActive(TTAppDownloadInfo pTTAppDownloadInfo) {
        RewardVideoManager3.getInstance().onDownloadActive(pTTAppDownloadInfo);
    }

    // 下载暂停
    @Override public void onDownloadPaused(TTAppDownloadInfo pTTAppDownloadInfo) {
        RewardVideoManager3.getInstance().onDownloadPaused(pTTAppDownloadInfo);
    }

    // 下载失败
    @Override public void onDownloadFailed(TTAppDownloadInfo pTTAppDownloadInfo) {
        RewardVideoManager3.getInstance().onDownloadFailed(pTTAppDownloadInfo);
    }
}
