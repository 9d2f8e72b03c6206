package com.torbedor.iReader.tools;

import android.graphics.Bitmap;

/** Bitmap helpers. */
public class BitmapUtils {
    /** True when the bitmap is null or recycled (not drawable). */
    public static boolean isRecycle(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }
}
