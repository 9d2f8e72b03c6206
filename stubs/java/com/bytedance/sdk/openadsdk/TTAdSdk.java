// Stand-in for the TT (Pangle) ad SDK's entry point TTAdSdk: init with a TTAdConfig, the one TTAdManager, and the
// app-wide download listener that hears the downloads started from every ad.
package com.bytedance.sdk.openadsdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class TTAdSdk {
    static volatile TTAdConfig sConfig;
    static volatile TTGlobalAppDownloadListener sGlobalListener;

    private static final TTAdManager MANAGER = new TTAdManager() {
        @Override
        public TTAdNative createAdNative(Context context) {
            return new AdNativeImpl(context);
        }

        @Override
        public void requestPermissionIfNecessary(Context context) {
            // Only an activity can ask the user; from an application context the ads go on without the permission.
            String p = Manifest.permission.READ_PHONE_STATE;
            if (context instanceof Activity && ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{p}, 0);
            }
        }
    };

    private TTAdSdk() {
    }

    public static TTAdManager init(Context context, TTAdConfig config) {
        // Only the config is kept and the context is ignored; the real init also sets the SDK up
        // with the given context.
        sConfig = config;
        return MANAGER;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }

    public static void setGlobalAppDownloadListener(TTGlobalAppDownloadListener listener) {
        sGlobalListener = listener;
    }
}
