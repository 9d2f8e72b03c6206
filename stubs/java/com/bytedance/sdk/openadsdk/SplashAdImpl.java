// Part of the TT (Pangle) ad SDK stand-in: a splash ad. Its view shows the ad and a skip button that counts down
// SECONDS once the view is on screen (unless the app turned the countdown off); skip, time-over, click and show go to
// the app's AdInteractionListener.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

final class SplashAdImpl implements TTSplashAd {
    static final int SECONDS = 5;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final FrameLayout view;
    private final TextView skip;
    private AdInteractionListener listener;
    private boolean countdown = true;
    private boolean ended;
    private int left = SECONDS;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (--left <= 0) {
                end(true);
            } else {
                skip.setText("Skip " + left);
                main.postDelayed(this, 1000);
            }
        }
    };

    SplashAdImpl(Context context, String appName) {
        // The ad shown here is a text label with the app name, built on the device; the real SDK
        // instead shows an ad creative it got from the ad network.
        view = new FrameLayout(context);
        view.setBackgroundColor(Color.rgb(32, 48, 64));
        TextView body = new TextView(context);
        body.setText("Ad\n" + (appName == null ? "" : appName));
        body.setTextColor(Color.WHITE);
        body.setGravity(Gravity.CENTER);
        body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click here only reports to the listener, while the real SDK also opens the
                // ad's landing page or download itself.
                if (listener != null) {
                    listener.onAdClicked(view, 4);
                }
            }
        });
        view.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        skip = new TextView(context);
        skip.setContentDescription("skip");
        skip.setTextColor(Color.WHITE);
        skip.setText("Skip " + left);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                end(false);
            }
        });
        view.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Posted: the app sets its listener right after adding the view.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ended) return;
                        if (listener != null) {
                            listener.onAdShow(view, 1);
                        }
                        if (countdown) {
                            main.postDelayed(tick, 1000);
                        }
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                main.removeCallbacks(tick);
            }
        });
    }

    private void end(boolean timeOver) {
        if (ended) return;
        ended = true;
        main.removeCallbacks(tick);
        if (listener != null) {
            if (timeOver) {
                listener.onAdTimeOver();
            } else {
                listener.onAdSkip();
            }
        }
    }

    @Override
    public View getSplashView() {
        return view;
    }

    @Override
    public void setNotAllowSdkCountdown() {
        countdown = false;
        main.removeCallbacks(tick);
        skip.setText("Skip");
    }

    @Override
    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }
}
