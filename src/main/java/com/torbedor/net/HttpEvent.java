/*
 * Names a request by its URL; fetch creates one per call, and all of that call's events share it.
 */
package com.torbedor.net;

/** The request an HttpChannel event belongs to. */
public class HttpEvent {
    public final String url;

    public HttpEvent(String url) {
        this.url = url;
    }
}
