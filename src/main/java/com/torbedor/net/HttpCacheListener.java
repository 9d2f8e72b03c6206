/*
 * Decides whether a cached body, offered before a request is made, takes the place of that
 * request.
 */
package com.torbedor.net;

/** Offered the cached body of a URL (state 13); true means the cache is used and no request is made. */
public interface HttpCacheListener {
    boolean isCacheAvailable(String path);
}
