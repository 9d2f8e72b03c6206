// Part of the TT (Pangle) ad SDK stand-in: the ad loader behind TTAdNative. A load takes LOAD_MILLIS and reports on the
// main thread; it fails without init (no app id), without a code id or without a network.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

final class AdNativeImpl implements TTAdNative {
    static final int LOAD_MILLIS = 300;
    /** The apps the stand-in's ads advertise, served in turn. */
    private static final String[] APPS = {"Puzzle Town", "Weather Now", "Word Garden"};
    private static int sServed;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    AdNativeImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                int code = errorCode(slot);
                if (code != 0) {
                    listener.onError(code, message(code));
                    return;
                }
                listener.onRewardVideoAdLoad(new RewardVideoAdImpl(context, APPS[sServed++ % APPS.length]));
                listener.onRewardVideoCached();
            }
        }, LOAD_MILLIS);
    }

    @Override
    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeoutMillis) {
        // Load time here is always LOAD_MILLIS, so a timeout below it always ends in onTimeout
        // without a load, and one at or above it never does; the real SDK's load time depends on
        // the network, so its timeouts vary.
        if (timeoutMillis < LOAD_MILLIS) {
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onTimeout();
                }
            }, Math.max(0, timeoutMillis));
            return;
        }
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                int code = errorCode(slot);
                if (code != 0) {
                    listener.onError(code, message(code));
                } else {
                    listener.onSplashAdLoad(new SplashAdImpl(context, TTAdSdk.sConfig.appName));
                }
            }
        }, LOAD_MILLIS);
    }

    private int errorCode(AdSlot slot) {
        TTAdConfig config = TTAdSdk.sConfig;
        if (config == null || TextUtils.isEmpty(config.appId)) {
            return 40000;
        }
        if (TextUtils.isEmpty(slot.codeId)) {
            return 40006;
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected() ? 0 : -2;
    }

    private static String message(int code) {
        switch (code) {
            case 40000:
                return "sdk not initialised";
            case 40006:
                return "no code id for this ad slot";
            default:
                return "network unavailable";
        }
    }
}
