/*
 * Both entry points hand the URL to DyncPluginNavigator with the activity that APP reports as
 * current and a null third argument.
 */
package com.torbedor.iReader.Entrance;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.dync.DyncPluginNavigator;

/** Opens in-app URLs: the page goes on the cover stack of the current activity. */
public class EntranceLauncher {
    public static void startUrl(String url, String from) {
        DyncPluginNavigator.open(APP.getCurrActivity(), url, null);
    }

    public static void launch(String url, String from) {
        DyncPluginNavigator.open(APP.getCurrActivity(), url, null);
    }
}
