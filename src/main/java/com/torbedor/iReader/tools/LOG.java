package com.torbedor.iReader.tools;

import android.util.Log;

/** Logging facade over android.util.Log. */
public class LOG {
    private static final String TAG = "iReader";

    public static void D(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void E(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void E(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void W(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        D(TAG, msg);
    }

    public static void e(String msg) {
        E(TAG, msg);
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    /** Logs the label with the current uptime in ms, for rough timing of start steps. */
    public static void time(String label) {
        Log.d(TAG + "-time", label + " @" + android.os.SystemClock.uptimeMillis());
    }
}
