/*
 * Wraps a fresh HttpChannel for each POST and passes on only its body and failure events, dropping
 * the header event.
 */
package com.torbedor.net;

import java.util.Map;

/** POSTs a form and reports 5 with the body or 0 on failure. */
public class HttpRequestChannel {
    private final OnHttpEventListener mListener;

    public HttpRequestChannel(OnHttpEventListener listener) {
        mListener = listener;
    }

    public void postParams(String url, Map<String, String> params) {
        HttpChannel channel = new HttpChannel();
        channel.setHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int msg, Object obj) {
                // Runs on the HttpChannel pool thread, so mListener is called there too.
                if ((msg == 5 || msg == 0) && mListener != null) {
                    mListener.onHttpEvent(msg, obj);
                }
            }
        });
        channel.post(url, params);
    }
}
