package com.torbedor.iReader.tools;

import android.content.Context;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;

/** Network availability. */
public class NetworkUtils {
    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(APP.getAppContext());
    }

    public static boolean isNetworkAvailable(Context context) {
        return DeviceInfor.getLastNetType(context) != -1;
    }
}
