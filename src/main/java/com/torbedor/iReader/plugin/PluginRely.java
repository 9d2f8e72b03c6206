/*
 * Static facade for plugin code: each method forwards to the host's APP, DeviceInfor, DBAdapter,
 * Account, RequestSigner or DyncPluginNavigator, and runOnUiThread moves work onto the main
 * thread.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.RequestSigner;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.plugin.dync.DyncPluginNavigator;

import java.util.Map;

/** Host services for plugin code: delegates to APP, Account, DBAdapter and the navigator. */
public class PluginRely {
    /**
     * Created the first time a task is posted from a background thread, then reused.
     */
    private static Handler sMainHandler;

    public static Activity getCurrActivity() {
        return APP.getCurrActivity();
    }

    public static Context getAppContext() {
        return APP.getAppContext();
    }

    public static void runOnUiThread(Runnable r) {
        // On the main thread the task runs at once and finishes before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
            return;
        }
        // The lock stops two background threads from each creating a handler; posting happens
        // outside it.
        synchronized (PluginRely.class) {
            if (sMainHandler == null) sMainHandler = new Handler(Looper.getMainLooper());
        }
        // Posted tasks run later, in order, on the main looper.
        sMainHandler.post(r);
    }

    public static void showToast(String msg) {
        APP.showToast(msg);
    }

    public static void showToast(int resId) {
        APP.showToast(resId);
    }

    public static void showProgressDialog(String msg) {
        APP.showProgressDialog(msg);
    }

    public static int getDisplayWidth() {
        return DeviceInfor.DisplayWidth();
    }

    /** Whether the store book is on the shelf (the book type doesn't change the shelf's id space). */
    public static boolean isExistInBookshelf(int bookType, int bookId) {
        return DBAdapter.getInstance().queryBookIDIsExist(bookId);
    }

    public static void startActivityOrFragment(Activity activity, String url, Object extra) {
        DyncPluginNavigator.open(activity, url, extra);
    }

    public static String getUserName() {
        return Account.getInstance().getUserName();
    }

    public static void addSignParam(Map<String, String> params) {
        RequestSigner.addSign(params);
    }
}
