/*
 * Initializes the TTAdSdk once, with the app id configured for the TT reward source, and hands out
 * its TTAdManager. init must have run before getAdManager is called. getAdManager first waits on
 * the SDK init plugin group and then throws if the flag is still unset.
 */
package com.torbedor.iReader.business.rewardVideo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.torbedor.ad.R;
import com.torbedor.iReader.app.ui.PluginManager;
import adconfig.AdPositionConfig;

/**
 * 穿山甲广告SDK初始化器
 */
public class TTAdSdkInitializer {
    /**
     * Set only after TTAdSdk.init returns, so an exception from init leaves it false and a later
     * init call tries again.
     */
    private static boolean initialized = false;
    
    /**
     * 获取TTAdManager实例
     * @return TTAdManager
     */
    public static TTAdManager getAdManager() {
        // Blocks on the plugin group named for SDK init before checking the flag, so callers on
        // that group see a finished initialization.
        PluginManager.getInstance().waiting("group_id_ttad_sdk_init");
        if (!initialized) {
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
        return TTAdSdk.getAdManager();
    }
    
    /**
     * 初始化穿山甲SDK
     * @param context 应用上下文
     */
    public static void init(Context context) {
        initSdkOnce(context);
    }
    
    /**
     * 只初始化一次SDK，避免重复初始化
     * @param context 应用上下文
     */
    private static void initSdkOnce(Context context) {
        if (!initialized) {
            // 初始化穿山甲SDK
            TTAdSdk.init(context, buildConfig(context));
            initialized = true;
        }
    }
    
    /**
     * 构建穿山甲配置
     * @param context 应用上下文
     * @return TTAdConfig
     */
    private static TTAdConfig buildConfig(Context context) {
        // The app id comes from the ad position configuration keyed by the TT reward source name,
        // the same key RewardVideoManager2 uses to route to this SDK.
        String appId = AdPositionConfig.getConfig(RewardVideoManager2.TT_REWARD_SOURCE).getAppId();
        // Apart from the app id and the package name passed as appName, every setting here is a
        // fixed constant.
        return new TTAdConfig.Builder()
                .appId(appId)
                .useTextureView(true)  //使用TextureView控件播放视频
                .appName(getAppName(context))
                .titleBarTheme(1)
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                .debug(false)  //关闭debug
                .directDownloadNetworkType(4) //允许直接下载的网络状态集合
                .supportMultiProcess(false)  //是否支持多进程,true支持
                .build();
    }
    
    /**
     * 获取包名，获取失败时返回应用名称
     * @param context 应用上下文
     * @return 包名或应用名称
     */
    private static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return context.getResources().getString(R.string.app_name);
        }
    }
}
