package com.torbedor.iReader.tools;

/** Network status. */
public class NetStatus {
    public static boolean isOffline() {
        return !NetworkUtils.isNetworkAvailable();
    }
}
