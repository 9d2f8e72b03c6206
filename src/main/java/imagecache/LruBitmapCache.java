/*
 * LruCache whose size unit is bytes, so its maximum matches the CacheConfig budget.
 */
package imagecache;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Bitmaps by key, least recently used dropped first; sized in bytes. */
public class LruBitmapCache extends LruCache<String, Bitmap> {

    public LruBitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // For example, a 100x100 ARGB_8888 bitmap counts as 40,000.
        return value.getByteCount();
    }
}
