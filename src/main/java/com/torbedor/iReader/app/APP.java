/*
 * Keeps process-wide statics set up by init: the context comes from the Application, and the
 * current activity comes from lifecycle callbacks, which the dialog methods read. Every UI method
 * goes through runOnMain, so it may be called from any thread; on the main thread it acts at once,
 * and elsewhere it is posted to the shared handler. getResources and getString throw a
 * NullPointerException if called before init.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * App-wide facade: application context, the current (last started, resumed or created) activity, a main-looper
 * handler, toasts, a progress dialog and message dialogs. {@link #init(Application)} must run first
 * (IreaderApplication.onCreate).
 */
public class APP {
    /** Receives the index of the dialog button pressed and the data given to showDialog. */
    public interface OnDialogButtonListener {
        void onButton(int index, Object data);
    }

    private static Context sContext;
    private static Activity sCurrActivity;
    /**
     * At most one progress dialog exists at a time, tied to the activity it was made for; it is
     * only touched on the main thread.
     */
    private static ProgressDialog sProgressDialog;
    /** Main-looper handler; a message is handed to the current activity when it is a Handler.Callback. */
    private static final Handler sHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The activity is read when the message is handled, not when it was sent, so a message
            // sent from one screen can reach another. The message is dropped when no activity is
            // current or the current one is not a Handler.Callback.
            Activity a = sCurrActivity;
            if (a instanceof Handler.Callback) ((Handler.Callback) a).handleMessage(msg);
        }
    };

    public static synchronized void init(Application app) {
        // A second call with the same Application does nothing, so the callbacks are never
        // registered twice.
        if (sContext == app) return;
        sContext = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                sCurrActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                sCurrActivity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                sCurrActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only if the activity is still current, so destroying an older activity
                // after a newer one started keeps the newer one. Pause and stop leave it set, so a
                // backgrounded app still reports its last activity.
                if (sCurrActivity == activity) sCurrActivity = null;
            }
        });
    }

    public static Context getAppContext() {
        return sContext;
    }

    public static Activity getCurrActivity() {
        return sCurrActivity;
    }

    public static Handler getCurrHandler() {
        return sHandler;
    }

    public static Resources getResources() {
        return sContext.getResources();
    }

    public static String getString(int resId) {
        return sContext.getString(resId);
    }

    public static void showToast(final String msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Needs no activity, only the application context.
                Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    public static void showProgressDialog(final String msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Activity a = sCurrActivity;
                // With no usable activity, nothing shows and no dialog is kept.
                if (a == null || a.isFinishing()) return;
                // For the same activity, the dialog is reused and only its text changes. Otherwise
                // the old dialog, made for another activity's window, is closed first and
                // replaced.
                if (sProgressDialog != null && sProgressDialog.getOwnerActivity() == a) {
                    sProgressDialog.setMessage(msg);
                } else {
                    hideNow();
                    sProgressDialog = new ProgressDialog(a);
                    sProgressDialog.setOwnerActivity(a);
                    sProgressDialog.setMessage(msg);
                }
                sProgressDialog.show();
            }
        });
    }

    public static void hideProgressDialog() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                hideNow();
            }
        });
    }

    private static void hideNow() {
        if (sProgressDialog != null) {
            if (sProgressDialog.isShowing()) sProgressDialog.dismiss();
            sProgressDialog = null;
        }
    }

    /**
     * Shows msg in a dialog over the current activity with one button per string of the array resource;
     * a pressed button closes the dialog and tells the listener (may be null) its index and data.
     */
    public static void showDialog(final String msg, final int buttonsArrayResId, final OnDialogButtonListener listener,
                                  final Object data) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Activity a = sCurrActivity;
                if (a == null || a.isFinishing()) return;
                final AlertDialog dialog = new AlertDialog.Builder(a).setMessage(msg).create();
                LinearLayout buttons = new LinearLayout(a);
                String[] labels = a.getResources().getStringArray(buttonsArrayResId);
                for (int i = 0; i < labels.length; i++) {
                    final int index = i;
                    android.widget.Button b = new android.widget.Button(a);
                    b.setText(labels[i]);
                    b.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                            dialog.dismiss();
                            // The dialog closes before the listener runs, so the listener may open
                            // a new dialog; data comes back unchanged.
                            if (listener != null) listener.onButton(index, data);
                        }
                    });
                    // Width 0 with weight 1 splits the row evenly: two labels get half each, three
                    // get a third each.
                    buttons.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                }
                dialog.setView(buttons);
                dialog.show();
            }
        });
    }

    private static void runOnMain(Runnable r) {
        // On the main thread the work is done before this method returns; from other threads it
        // runs later, in the order posted.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else sHandler.post(r);
    }
}
