// Stand-in for the TT (Pangle) ad SDK's TTGlobalAppDownloadListener: download events of every ad's app.
package com.bytedance.sdk.openadsdk;

public interface TTGlobalAppDownloadListener {
    void onDownloadActive(TTAppDownloadInfo info);

    void onDownloadPaused(TTAppDownloadInfo info);

    void onDownloadFailed(TTAppDownloadInfo info);

    void onDownloadFinished(TTAppDownloadInfo info);

    void onInstalled(String appName, String filePath, long fileSize, int percent);
}
