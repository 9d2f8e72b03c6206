/*
 * Thin static wrappers that fetch LocalBroadcastManager for the application context on each call,
 * so every sender and receiver shares one process-local manager.
 */
package com.torbedor.iReader.idea;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.torbedor.iReader.app.APP;

/**
 * The app's in-process broadcasts (LocalBroadcastManager): delivered on the main thread.
 */
public class ActionManager {

    public static void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
    }

    public static void registerBroadcastReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The manager holds the receiver until unregisterBroadcastReceiver is called with the same
        // object.
        LocalBroadcastManager.getInstance(APP.getAppContext()).registerReceiver(receiver, filter);
    }

    public static void unregisterBroadcastReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).unregisterReceiver(receiver);
    }
}
