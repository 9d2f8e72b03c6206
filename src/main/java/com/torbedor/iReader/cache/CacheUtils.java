/*
 * Small helpers for the image cache: reading a stream to its end, null-or-empty string checks,
 * size-specific cache keys, and treating null or recycled bitmaps as absent.
 */
package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CacheUtils {

    /** Reads the stream to its end; length is only the first buffer size (available() may be less). */
    public static byte[] readBytes(InputStream in, int length) throws IOException {
        // The output grows as needed, so a small length only costs extra copies and never loses
        // bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(length, 8192));
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** The key of one decoded size of a cached image; 0×0 (full size) is the plain key. */
    public static String createTaskCacheKey(String cacheKey, int width, int height) {
        // Only both sizes being zero means full size; 100×0 still gets a suffix, giving
        // "k#W100#H0".
        if (width == 0 && height == 0) {
            return cacheKey;
        }
        // For example, "k" with 120 and 160 gives "k#W120#H160", so each decode size has its own
        // memory entry.
        return cacheKey + "#W" + width + "#H" + height;
    }

    public static boolean isBitmapInvalid(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }
}
