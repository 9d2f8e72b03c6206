package com.torbedor.iReader.ui.fragment;

import android.os.Message;

import com.torbedor.iReader.app.URL;

/** The bookstore tab: the server's bookstore page, opened on a channel by message 910041 (channel in arg1). */
public class BookLibraryFragment extends WebPageFragment {
    public static final int MSG_OPEN_CHANNEL = 910041;

    @Override
    protected String getPageUrl() {
        return pageUrl(0);
    }

    private String pageUrl(int channel) {
        String url = URL.URL_PAGE_TAB + "bookstore";
        if (channel > 0) url += "&channel=" + channel;
        return URL.appendURLParam(url);
    }

    /** Reloads the bookstore page. */
    public void refresh() {
        if (mWebView != null) mWebView.reload();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_OPEN_CHANNEL && mWebView != null) {
            mWebView.loadUrl(pageUrl(msg.arg1));
            return true;
        }
        return super.handleMessage(msg);
    }
}
