/*
 * Callback for ImageLoader.loadImage; isImmediate is true when the answer came from memory within
 * the call.
 */
package com.torbedor.iReader.cache;

import com.torbedor.iReader.cache.base.ErrorVolley;

/** Result of an image load; ImageLoader calls it on the main thread. */
public interface ImageListener {

    void onErrorResponse(ErrorVolley error);

    void onResponse(ImageContainer response, boolean isImmediate);
}
