/*
 * Callback of ZyImageLoader.get: onResponse with the bitmap and whether it came within the call,
 * or onError with Glide's exception and error drawable.
 */
package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/** Result of ZyImageLoader.get, on the main thread. */
public interface ZyImageLoaderListener {

    void onResponse(Bitmap bitmap, String url, boolean isImmediate);

    void onError(Exception error, String url, Drawable resultDrawable);
}
