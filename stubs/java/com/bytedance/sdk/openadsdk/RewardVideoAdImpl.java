// Part of the TT (Pangle) ad SDK stand-in: a loaded reward video. It plays in a VideoScreen and reports show, complete,
// reward verify, skip and close to the RewardAdInteractionListener. Its bar downloads the advertised app: a simulated
// download (a tenth every STEP_MILLIS; fails when the network is gone) reported to the ad's TTAppDownloadListener and
// to the SDK's global listener. Bar clicks start, pause and resume it, and install the finished app.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import standin.VideoScreen;

final class RewardVideoAdImpl implements TTRewardVideoAd {
    static final int VIDEO_SECONDS = 15;
    static final int STEP_MILLIS = 500;
    static final long TOTAL_BYTES = 8L << 20;
    private static final int IDLE = 0, ACTIVE = 1, PAUSED = 2, FAILED = 3, FINISHED = 4, INSTALLED = 5;

    /** The field names c, k, b follow the SDK's obfuscated layout: the app reads the advertised app's name through them. */
    final AdData c;

    static final class AdData {
        final AppInfo k;

        AdData(AppInfo k) {
            this.k = k;
        }
    }

    static final class AppInfo {
        final String b;

        AppInfo(String b) {
            this.b = b;
        }
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String appName;
    private final String fileName;
    private boolean showBar;
    private TTAppDownloadListener downloadListener;
    private RewardAdInteractionListener listener;
    private VideoScreen screen;
    private int state = IDLE;
    private long curr;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            NetworkInfo net = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (net == null || !net.isConnected()) {
                state = FAILED;
                report();
                return;
            }
            curr = Math.min(TOTAL_BYTES, curr + TOTAL_BYTES / 10);
            state = curr >= TOTAL_BYTES ? FINISHED : ACTIVE;
            report();
            if (state == ACTIVE) {
                main.postDelayed(this, STEP_MILLIS);
            }
        }
    };

    RewardVideoAdImpl(Context context, String appName) {
        this.context = context;
        this.appName = appName;
        fileName = appName.toLowerCase().replaceAll("\\W+", "_") + ".apk";
        c = new AdData(new AppInfo(appName));
    }

    @Override
    public void setShowDownLoadBar(boolean show) {
        showBar = show;
    }

    @Override
    public void setDownloadListener(final TTAppDownloadListener listener) {
        downloadListener = listener;
        if (listener != null && state == IDLE) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIdle();
                }
            });
        }
    }

    @Override
    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void showRewardVideoAd(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            if (listener != null) listener.onVideoError();
            return;
        }
        screen = new VideoScreen(activity, "Ad: " + appName, showBar ? barText() : null, VIDEO_SECONDS, new VideoScreen.Listener() {
            @Override
            public void onShow() {
                if (listener != null) listener.onAdShow();
            }

            @Override
            public void onComplete() {
                if (listener != null) {
                    listener.onVideoComplete();
                    // The reward is always reported as verified, with a fixed amount of 1 and the
                    // name "reward", whereas the real SDK reports the reward set for the ad slot.
                    listener.onRewardVerify(true, 1, "reward");
                }
            }

            @Override
            public void onBarClick() {
                if (listener != null) listener.onAdVideoBarClick();
                barClick();
            }

            @Override
            public void onClose(boolean completed) {
                if (listener != null) {
                    if (!completed) listener.onSkippedVideo();
                    listener.onAdClose();
                }
            }
        });
        screen.show();
    }

    private void barClick() {
        if (state == ACTIVE) {
            main.removeCallbacks(step);
            state = PAUSED;
            report();
        } else if (state == FINISHED) {
            state = INSTALLED;
            report();
        } else if (state != INSTALLED) {
            if (state == FAILED) curr = 0;
            state = ACTIVE;
            report();
            main.postDelayed(step, STEP_MILLIS);
        }
    }

    /** Tells both listeners the current state. */
    private void report() {
        TTAppDownloadListener l = downloadListener;
        TTGlobalAppDownloadListener g = TTAdSdk.sGlobalListener;
        TTAppDownloadInfo info = new TTAppDownloadInfo(appName);
        switch (state) {
            case ACTIVE:
                if (l != null) l.onDownloadActive(TOTAL_BYTES, curr, fileName, appName);
                if (g != null) g.onDownloadActive(info);
                break;
            case PAUSED:
                if (l != null) l.onDownloadPaused(TOTAL_BYTES, curr, fileName, appName);
                if (g != null) g.onDownloadPaused(info);
                break;
            case FAILED:
                if (l != null) l.onDownloadFailed(TOTAL_BYTES, curr, fileName, appName);
                if (g != null) g.onDownloadFailed(info);
                break;
            case FINISHED:
                if (l != null) l.onDownloadFinished(TOTAL_BYTES, fileName, appName);
                if (g != null) g.onDownloadFinished(info);
                break;
            case INSTALLED:
                if (l != null) l.onInstalled(fileName, appName);
                if (g != null) g.onInstalled(appName, new File(context.getCacheDir(), fileName).getPath(), TOTAL_BYTES, 100);
                break;
            default:
                break;
        }
        if (screen != null) screen.setBarText(barText());
    }

    private String barText() {
        int percent = (int) (curr * 100 / TOTAL_BYTES);
        switch (state) {
            case ACTIVE:
                return "Downloading " + percent + "% (tap to pause)";
            case PAUSED:
                return "Paused " + percent + "% (tap to resume)";
            case FAILED:
                return "Download failed (tap to retry)";
            case FINISHED:
                return "Install " + appName;
            case INSTALLED:
                return appName + " installed";
            default:
                return "Download " + appName;
        }
    }
}
