/*
 * Callback that HttpChannel invokes on its pool thread; the type of obj depends on msg.
 */
package com.torbedor.net;

/** Events of HttpChannel: 10 response headers, 5 body String, 0 failure. */
public interface HttpEventListener {
    void onHttpEvent(HttpEvent event, int msg, Object obj);
}
