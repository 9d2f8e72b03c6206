/*
 * Clears or halves the image loader's bitmap cache when the system sends memory callbacks.
 */
package imagecache;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.torbedor.iReader.cache.ImageLoader;

/** ImageLoader that gives memory back when the system asks (registered by VolleyLoader.init). */
public class MemoryTrimImageLoader extends ImageLoader implements ComponentCallbacks2 {

    public MemoryTrimImageLoader(LruBitmapCache cache) {
        super(cache);
    }

    @Override
    public void onTrimMemory(int level) {
        if (mCache == null) {
            return;
        }
        // From TRIM_MEMORY_MODERATE upward the whole cache is cleared. Levels from RUNNING_LOW up
        // to MODERATE, such as UI hidden, halve it, so an 8 MB cache is trimmed to 4 MB. Lower
        // levels do nothing.
        if (level >= TRIM_MEMORY_MODERATE) {
            mCache.evictAll();
        } else if (level >= TRIM_MEMORY_RUNNING_LOW) {
            mCache.trimToSize(mCache.maxSize() / 2);
        }
    }

    @Override
    public void onLowMemory() {
        if (mCache != null) {
            mCache.evictAll();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }
}
