// Stand-in for the ad plugin's GDT reward-video source: an IVideoManager that loads an ad for the position's GDT code
// id (a position without one has no ad: onNoVideo) and plays it in a VideoScreen, reporting load, show, complete,
// reward, bar clicks and close to the IVideoListener on the main thread. A preloaded ad shows without load time.
package com.torbedor.iReader.module.plugin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.business.rewardVideo.IVideoListener;
import com.torbedor.iReader.business.rewardVideo.IVideoManager;
import com.torbedor.iReader.business.rewardVideo.RewardVideoManager2;
import com.torbedor.iReader.module.idriver.Callback;

import java.util.HashSet;
import java.util.Set;

import adconfig.AdPositionConfig;
import standin.VideoScreen;

public class GdtRewardVideoManager implements IVideoManager {
    public static final String SOURCE = "GDT";
    static final int LOAD_MILLIS = 300;
    static final int VIDEO_SECONDS = 15;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> preloaded = new HashSet<>();

    @Override
    public void showAd(Activity act, String from, String posId, IVideoListener listener) {
        showAd(act, false, from, posId, listener);
    }

    @Override
    public void showAd(final Activity act, boolean force, String from, String posId, final IVideoListener listener) {
        final String code = codeId(from, posId);
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (code == null || act.isFinishing()) {
                    listener.onNoVideo(SOURCE, "No GDT video for this position");
                    return;
                }
                listener.onVideoLoad(SOURCE);
                play(act, listener);
            }
        }, code != null && preloaded.remove(code) ? 0 : LOAD_MILLIS);
    }

    void preload(String position, String posId, final Callback callback) {
        final String code = codeId(position, posId);
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle reply = new Bundle();
                if (code != null) {
                    preloaded.add(code);
                    reply.putString(RewardVideoManager2.KEY_CALL_BACK_LOAD, SOURCE);
                }
                callback.onReply(reply);
            }
        }, LOAD_MILLIS);
    }

    private void play(Activity act, final IVideoListener listener) {
        final VideoScreen[] screen = new VideoScreen[1];
        // The "video" is this countdown screen with fixed text; no ad video is played as in the
        // real source.
        screen[0] = new VideoScreen(act, "GDT ad", "Learn more", VIDEO_SECONDS, new VideoScreen.Listener() {
            @Override
            public void onShow() {
                listener.onVideoShow(SOURCE);
            }

            @Override
            public void onComplete() {
                listener.onVideoComplete(SOURCE);
                listener.onRewardVerify(SOURCE);
            }

            @Override
            public void onBarClick() {
                if (screen[0].isCompleted()) {
                    listener.onClickSee(SOURCE, true);
                } else {
                    listener.onClickDownload(SOURCE);
                }
            }

            @Override
            public void onClose(boolean completed) {
                listener.onVideoClose(SOURCE, !completed);
            }
        });
        screen[0].show();
    }

    private static String codeId(String position, String posId) {
        if (!TextUtils.isEmpty(posId)) return posId;
        AdPositionConfig config = AdPositionConfig.getConfig(SOURCE);
        String code = config == null ? null : config.getCodeId(position);
        return TextUtils.isEmpty(code) ? null : code;
    }
}
