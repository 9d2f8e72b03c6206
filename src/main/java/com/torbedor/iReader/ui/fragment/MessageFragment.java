package com.torbedor.iReader.ui.fragment;

import com.torbedor.iReader.app.URL;

/** The user's message page of the server (loading it marks the messages read there). */
public class MessageFragment extends WebPageFragment {

    @Override
    protected String getPageUrl() {
        return URL.appendURLParam(URL.URL_MESSAGE_PAGE);
    }
}
