package com.torbedor.iReader.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/** A page of the server in a WebView: a main tab's page or a page started over the main tab. */
public class WebPageFragment extends BaseFragment<Object> {
    public static final String ARG_URL = "url";
    /** Sent to the shown tab when its selected item is tapped again: reload. */
    public static final int MSG_RELOAD = 910030;

    protected WebView mWebView;

    public static WebPageFragment newInstance(String url) {
        WebPageFragment fragment = new WebPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient()); // links open in this page
        mWebView.setBackgroundColor(Color.WHITE);
        mWebView.loadUrl(getPageUrl());
        return mWebView;
    }

    protected String getPageUrl() {
        return getArguments() == null ? null : getArguments().getString(ARG_URL);
    }

    public WebView getWebView() {
        return mWebView;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_RELOAD && mWebView != null) {
            mWebView.reload();
            return true;
        }
        return super.handleMessage(msg);
    }

    @Override
    public boolean onBackPress() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebView != null) mWebView.destroy();
    }
}
