/*
 * Callback for HttpRequestChannel, invoked on the HttpChannel pool thread.
 */
package com.torbedor.net;

/** Events of HttpRequestChannel: 5 body String, 0 failure. */
public interface OnHttpEventListener {
    void onHttpEvent(int type, Object data);
}
