/*
 * Static helpers over display metrics and ConnectivityManager, with no state of their own.
 */
package com.torbedor.iReader.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Display and network info. */
public class DeviceInfor {
    public static int DisplayWidth() {
        // Returns raw pixels and reads them through APP's context, so APP.init must run first.
        return APP.getResources().getDisplayMetrics().widthPixels;
    }

    public static float displayDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** Type of the connected network (ConnectivityManager.TYPE_*), -1 when offline. */
    public static int getLastNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Also returns -1 when there is no connectivity service or the active network is not yet
        // connected.
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
