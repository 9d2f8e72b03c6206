/*
 * Computes the bitmap cache budget once, from the device's memory class, through its Builder.
 */
package imagecache;

import android.app.ActivityManager;
import android.content.Context;

/** Memory budget of the bitmap cache: an eighth of the app's memory class. */
public class CacheConfig {

    private final int maxCacheSize;

    private CacheConfig(int maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
    }

    /** In bytes. */
    public int getMaxCacheSize() {
        return maxCacheSize;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public CacheConfig build() {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The memory class is in MB; for example, 64 gives 64 × 1024 × 1024 / 8 = 8,388,608
            // bytes.
            return new CacheConfig(am.getMemoryClass() * 1024 * 1024 / 8);
        }
    }
}
