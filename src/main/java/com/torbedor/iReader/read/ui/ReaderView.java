/*
 * The flag only records state; BookBrowserFragment flips it and starts or stops the page's scroll
 * script.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.webkit.WebView;

/** The reader's page view: a WebView that knows whether its page is auto-scrolling. */
public class ReaderView extends WebView {
    public boolean mIsAutoScrolling;

    public ReaderView(Context context) {
        super(context);
    }
}
