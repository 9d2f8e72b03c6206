/*
 * Runs once per process at start. onCreate sets the static instance and the main handler,
 * initialises APP, creates the repair reporter, hands the ad SDK setup to PluginManager under one
 * group key, relays connectivity broadcasts, copies the cover assets and loads the reward
 * intervals. The static getters stay null until onCreate has run.
 */
package com.torbedor.iReader.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.torbedor.iReader.Platform.Collection.behavior.RealTimeRepairReporter;
import com.torbedor.iReader.app.ui.PluginManager;
import com.torbedor.iReader.business.rewardVideo.GlobalDownloadListener;
import com.torbedor.iReader.business.rewardVideo.RewardVideoManager;
import com.torbedor.iReader.business.rewardVideo.RewardVideoManager2;
import com.torbedor.iReader.business.rewardVideo.RewardVideoManager3;
import com.torbedor.iReader.business.rewardVideo.TTAdSdkInitializer;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import adconfig.AdPositionConfig;
import adsdk.TTAdSdkState;

/** The application: app-wide context and main handler, the ad SDK's init group, the chapter-end files. */
public class IreaderApplication extends Application {
    /**
     * Key under which onCreate registers the ad SDK setup with PluginManager.
     */
    public static final String GROUP_TT_AD_SDK_INIT = "group_id_ttad_sdk_init";
    public static final String ACTION_NET_CHANGE = "com.torbedor.iReader.net.change";
    private static IreaderApplication sInstance;
    private static RealTimeRepairReporter sRepairReporter;
    /**
     * Plain main-looper handler: runnables posted to it simply run, and unlike APP's handler it
     * passes no messages to any activity.
     */
    private Handler mHandler;

    public static IreaderApplication getInstance() {
        return sInstance;
    }

    /** Reports failed server requests under the realtime-repair topic. */
    public static RealTimeRepairReporter getRepairReporter() {
        return sRepairReporter;
    }

    /** Main-looper handler that outlives every screen. */
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mHandler = new Handler(Looper.getMainLooper());
        // APP.init runs before the reporter, ad and asset steps, so any of them that reaches APP
        // finds the context already set.
        APP.init(this);
        sRepairReporter = new RealTimeRepairReporter();
        PluginManager.getInstance().init(GROUP_TT_AD_SDK_INIT, new Runnable() {
            @Override
            public void run() {
                TTAdSdkInitializer.init(IreaderApplication.this);
                // The flag is set only after TTAdSdkInitializer.init has returned without
                // throwing, and the reward ad for the bookshelf position is requested only after
                // that.
                TTAdSdkState.setInitialized(true);
                TTAdSdk.setGlobalAppDownloadListener(new GlobalDownloadListener(IreaderApplication.this));
                String codeId = AdPositionConfig.getConfig(RewardVideoManager2.TT_REWARD_SOURCE).getCodeId("video_bookshelf");
                RewardVideoManager3.getInstance().loadAd(codeId);
            }
        });
        registerReceiver(new BroadcastReceiver() { // the app's own "net changed" broadcast, read by SignController
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every system connectivity change is resent as ACTION_NET_CHANGE, with no extras
                // copied.
                sendBroadcast(new Intent(ACTION_NET_CHANGE));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        copyCoverAssets();
        RewardVideoManager.getInstance().loadIntervals();
    }

    /** Copies assets/cover (chapter-end templates and images) into PATH.getCoverDir(), replacing older copies. */
    private void copyCoverAssets() {
        try {
            String[] names = getAssets().list("cover");
            String dir = PATH.getCoverDir();
            byte[] buf = new byte[8192];
            for (String name : names) {
                try (InputStream in = getAssets().open("cover/" + name);
                     OutputStream out = new FileOutputStream(new File(dir, name))) {
                    // The output is opened without append, which is what replaces an older copy.
                    // One 8 KB buffer serves every file.
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            // Any IOException, including one from a single file, ends the whole copy, so the
            // remaining assets are skipped.
            LOG.e(e);
        }
    }
}
