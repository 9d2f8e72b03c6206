// Stand-in for the TT (Pangle) ad SDK's TTAppDownloadInfo: one app download, as told to the global listener.
package com.bytedance.sdk.openadsdk;

public class TTAppDownloadInfo {
    private final String appName;

    TTAppDownloadInfo(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }
}
