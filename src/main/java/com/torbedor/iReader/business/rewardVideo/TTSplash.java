/*
 * Loads one splash ad through the ad SDK into a container supplied by the caller. Every outcome is
 * reported as an ActionManager broadcast, so receivers react by action name instead of through
 * callbacks. Errors and empty fills become splash_onError, and timeouts become splash_onTimeout.
 * For a loaded ad, the view is put into the container first, then the click, show, skip and
 * time-over events are wired, and splash_onSplashAdLoad is sent last.
 */
package com.torbedor.iReader.business.rewardVideo;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.MainThread;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.torbedor.iReader.idea.ActionManager;

public class TTSplash {

    /**
     * Code and message sent with splash_onError when the request succeeds but returns no ad.
     */
    public static final int API_NO_FILL = 100;
    public static final String API_NO_FILL_STR = "请求成功，但没有广告填充";

    public static void loadSplash(Context context, String codeId, final ViewGroup adContainer, long timeoutMillies, final boolean allowCountdown) {

        TTAdNative adNative = TTAdSdkInitializer.getAdManager().createAdNative(context);

        // The requested image size is fixed at 1080x1920 and deep links are allowed. The timeout
        // is cast from long to int as the last argument.
        adNative.loadSplashAd(new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build(), new TTAdNative.SplashAdListener() {

            @Override
            @MainThread public void onError(int code, String message) {
                Intent intent = new Intent("splash_onError");
                intent.putExtra("code", code);
                intent.putExtra("message", message);

                ActionManager.sendBroadcast(intent);
            }

            @Override
            @MainThread public void onTimeout() {
                ActionManager.sendBroadcast(new Intent("splash_onTimeout"));
            }

            @Override
            @MainThread public void onSplashAdLoad(TTSplashAd pTTSplashAd) {
                // A null ad is reported through the same error broadcast as SDK failures, using
                // API_NO_FILL as its code.
                if (pTTSplashAd == null) {
                    // 请求成功，但没有广告填充
                    Intent intent = new Intent("splash_onError");
                    intent.putExtra("code", API_NO_FILL);
                    intent.putExtra("message", API_NO_FILL_STR);
                    ActionManager.sendBroadcast(intent);
                } else {
                    View splashView = pTTSplashAd.getSplashView();
                    // The container is emptied first so that only this splash view is shown in it.
                    adContainer.removeAllViews();
                    adContainer.addView(splashView);

                    // 不允许时关闭SDK的倒计时
                    if (!allowCountdown) {
                        // When allowCountdown is false, the SDK countdown is turned off for this
                        // ad.
                        pTTSplashAd.setNotAllowSdkCountdown();
                    }

                    // 设置SplashView的交互监听器
                    pTTSplashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                        @Override public void onAdClicked(View pView, int type) {
                            ActionManager.sendBroadcast(new Intent("splash_onAdClicked"));
                        }

                        @Override public void onAdShow(View pView, int type) {
                            ActionManager.sendBroadcast(new Intent("splash_onAdShow"));
                        }

                        @Override public void onAdSkip() {
                            ActionManager.sendBroadcast(new Intent("splash_onAdSkip"));
                        }

                        @Override public void onAdTimeOver() {
                            ActionManager.sendBroadcast(new Intent("splash_onAdTimeOver"));
                        }
                    });

                    // Sent after the view is attached and the listener is set, so receivers find
                    // the container already holding the ad.
                    ActionManager.sendBroadcast(new Intent("splash_onSplashAdLoad"));
                }
            }
        }, (int) timeoutMillies);
    }
}
