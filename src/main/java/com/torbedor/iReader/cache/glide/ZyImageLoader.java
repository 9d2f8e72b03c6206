/*
 * Singleton wrapper that loads a URL as a bitmap through Glide into a SimpleTarget and forwards
 * success or failure to a ZyImageLoaderListener, marking whether the answer came synchronously.
 */
package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.torbedor.iReader.app.APP;

/** Loads a bitmap through Glide (GlideModuleImpl: OkHttp, disk cache) and tells the listener. */
public class ZyImageLoader {

    private static final ZyImageLoader INSTANCE = new ZyImageLoader();

    public static ZyImageLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Call on the main thread. A width or height of 0 keeps the image's own size; the format is Glide's
     * (RGB_565 from GlideModuleImpl). isImmediate is true when Glide answers from memory within this call.
     */
    public void get(final String url, final ZyImageLoaderListener listener, int width, int height, Object extra) {
        // An array, so the anonymous target can read a flag this method changes afterwards; it is
        // true only while into runs.
        final boolean[] inCall = {true};
        // A width or height of 0 or less becomes Target.SIZE_ORIGINAL.
        Glide.with(APP.getAppContext()).load(url).asBitmap().into(new SimpleTarget<Bitmap>(width > 0 ? width : Target.SIZE_ORIGINAL, height > 0 ? height : Target.SIZE_ORIGINAL) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                listener.onResponse(bitmap, url, inCall[0]);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                listener.onError(e, url, errorDrawable);
            }
        });
        // Any callback arriving after into returns sees false, meaning the image was not ready
        // within the call.
        inCall[0] = false;
    }
}
