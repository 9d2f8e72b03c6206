/*
 * Routes a URL to a page inside the bookshelf activity: the price-reminder page gets the first
 * chance, and any other URL is pushed as a web page onto its cover fragment stack.
 */
package com.torbedor.iReader.plugin.dync;

import android.app.Activity;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.PriceRemindFragment;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.WebPageFragment;

/**
 * Opens the app's pages by URL on the main activity's cover stack: the price-reminder page as its own page,
 * every other URL as a web page.
 */
public class DyncPluginNavigator {

    public static void open(Activity activity, String url, Object extra) {
        // Any other activity, or null, fails this check, so the request is logged and dropped and
        // no page opens.
        if (!(activity instanceof ActivityBookShelf)) {
            LOG.E("DyncPluginNavigator", "no main activity to open " + url);
            return;
        }
        // When the price-reminder page takes the URL, nothing else is opened.
        if (PriceRemindFragment.open(activity, url)) return;
        ((ActivityBookShelf) activity).getCoverFragmentManager().startFragment(WebPageFragment.newInstance(url));
    }
}
