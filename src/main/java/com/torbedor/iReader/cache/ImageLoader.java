/*
 * Loads bitmaps for a cache key in three steps: the memory LRU cache at the requested decode size,
 * then the file whose path is the cache key, then a download that is written to that file.
 * loadImage either answers from memory at once or submits load to a pool of four daemon threads.
 * load works under a per-key lock, fills the memory cache and posts the result to the main thread.
 * There the result is delivered only if the container is still in mPending, and cancelRequest
 * removes it to skip the listener. getBitmap is the synchronous path, memory then file, with no
 * network.
 */
package com.torbedor.iReader.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.cache.base.ErrorVolley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import imagecache.LruBitmapCache;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads bitmaps: memory (LruBitmapCache, keyed by cache key plus size), then the disk file at the cache
 * key's path, then the network (kept there if it decodes). Decoding goes through BitmapDecoder at the
 * requested size; listeners are called on the main thread.
 */
public class ImageLoader {

    /**
     * May be null; every cache read and write checks for that and then acts as a miss or does
     * nothing.
     */
    protected final LruBitmapCache mCache;
    private final BitmapDecoder mDecoder = new BitmapDecoder();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Requests whose listener is still due; cancelRequest removes them. */
    private final Map<ImageContainer, Future<?>> mPending = new HashMap<>();
    /**
     * Daemon threads, so idle loader threads never keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "image-loader");
            t.setDaemon(true);
            return t;
        }
    });

    public ImageLoader(LruBitmapCache cache) {
        mCache = cache;
    }

    /**
     * True when the exact key is in memory or is an existing file path; no size suffix is added.
     */
    public boolean isCached(String key) {
        return getCachedBitmap(key) != null || new File(key).isFile();
    }

    public Bitmap getCachedBitmap(String key) {
        Bitmap b = mCache == null || key == null ? null : mCache.get(key);
        // A recycled bitmap still in the cache counts as a miss.
        return CacheUtils.isBitmapInvalid(b) ? null : b;
    }

    public Bitmap getCachedBitmap(String key, int dw, int dh) {
        return getCachedBitmap(CacheUtils.createTaskCacheKey(key, dw, dh));
    }

    public void addCache(String key, Bitmap bitmap) {
        if (mCache != null && key != null && !CacheUtils.isBitmapInvalid(bitmap)) {
            mCache.put(key, bitmap);
        }
    }

    public Bitmap getResourceBitmap(Context context, int resId) {
        return getResourceBitmap(context, resId, String.valueOf(resId));
    }

    /** A resource bitmap cached under cacheKey (VolleyLoader passes resId + skin or resId + key). */
    public Bitmap getResourceBitmap(Context context, int resId, String cacheKey) {
        Bitmap b = getCachedBitmap(cacheKey);
        if (b == null) {
            b = BitmapFactory.decodeResource(context.getResources(), resId);
            addCache(cacheKey, b);
        }
        return b;
    }

    public Bitmap getBitmap(Context context, String key) {
        return getBitmap(key, 0, 0);
    }

    public Bitmap getBitmap(Context context, String key, int dw, int dh) {
        return getBitmap(key, dw, dh);
    }

    /** Synchronous: memory at that size, else the disk file at the key decoded at that size. */
    public Bitmap getBitmap(String key, int dw, int dh) {
        // Memory is keyed per size, but the file is always the key itself, so one file serves
        // every size. For example, key "/c/a.jpg" at 120×160 looks up memory at
        // "/c/a.jpg#W120#H160" and decodes "/c/a.jpg".
        String taskKey = CacheUtils.createTaskCacheKey(key, dw, dh);
        Bitmap b = getCachedBitmap(taskKey);
        if (b == null) {
            // Always RGB_565 here. A missing or undecodable file leaves b null, and nothing is
            // cached.
            b = mDecoder.decodeFile(key, Bitmap.Config.RGB_565, dw, dh);
            addCache(taskKey, b);
        }
        return b;
    }

    public ImageContainer loadImage(String url, String cacheKey, ImageListener l, int w, int h) {
        return loadImage(url, cacheKey, true, l, w, h, Bitmap.Config.RGB_565);
    }

    public ImageContainer loadImage(String url, String cacheKey, ImageListener l, int w, int h, Bitmap.Config config) {
        return loadImage(url, cacheKey, true, l, w, h, config);
    }

    /**
     * Answers at once (isImmediate true) from memory, else loads in the background and answers on the
     * main thread. cacheInMemory false keeps the decoded bitmap out of the memory cache.
     */
    public ImageContainer loadImage(String url, String cacheKey, final boolean cacheInMemory, ImageListener l,
                                    final int w, final int h, final Bitmap.Config config) {
        String taskKey = CacheUtils.createTaskCacheKey(cacheKey, w, h);
        Bitmap cached = getCachedBitmap(taskKey);
        final ImageContainer container = new ImageContainer(cached, url, cacheKey, taskKey, l);
        // A memory hit calls the listener synchronously inside this call and never enters
        // mPending.
        if (cached != null) {
            if (l != null) {
                l.onResponse(container, true);
            }
            return container;
        }
        synchronized (mPending) {
            // Registered before submission so that a task finishing before f is stored still finds
            // the request due.
            mPending.put(container, null);
        }
        Future<?> f = mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                load(container, cacheInMemory, w, h, config);
            }
        });
        // If the result was already delivered or cancelRequest ran, the container is gone; f is
        // stored only while the container is present, so finished or cancelled requests are not
        // added back.
        synchronized (mPending) {
            if (mPending.containsKey(container)) {
                mPending.put(container, f);
            }
        }
        return container;
    }

    /** The container's listener will not be called; a load not yet started is dropped. */
    public void cancelRequest(ImageContainer container) {
        Future<?> f;
        synchronized (mPending) {
            f = mPending.remove(container);
        }
        if (f != null) {
            // false does not interrupt a running load; that load still finishes and fills the
            // cache, but its posted result finds the container gone.
            f.cancel(false);
        }
    }

    private void load(final ImageContainer c, boolean cacheInMemory, int w, int h, Bitmap.Config config) {
        Bitmap bitmap;
        ErrorVolley error = null;
        synchronized (c.mCacheKey.intern()) { // one load per key at a time: a later one finds memory or the file
            bitmap = getCachedBitmap(c.mTaskCacheKey);
            File file = new File(c.mCacheKey);
            try {
                // A file already on disk is decoded at the requested size without any network
                // call.
                if (bitmap == null && file.isFile()) {
                    bitmap = mDecoder.decodeFile(c.mCacheKey, config, w, h);
                } else if (bitmap == null) {
                    byte[] data = fetch(c.getRequestUrl());
                    // When the body is saved, the decode reads the file, the same path later loads
                    // take. When it can't be saved, because the key is not absolute or the write
                    // fails, the bytes are decoded directly.
                    bitmap = save(file, data) ? mDecoder.decodeFile(c.mCacheKey, config, w, h)
                            : mDecoder.decodeByteArray(data, config, w, h);
                    if (bitmap == null) {
                        file.delete(); // a body that doesn't decode is not kept
                    }
                }
                // A null bitmap with no exception means the data did not decode.
                if (bitmap == null) {
                    error = new ErrorVolley("undecodable image: " + c.getRequestUrl());
                }
            } catch (Exception e) {
                error = new ErrorVolley("load failed: " + c.getRequestUrl(), e);
            }
            // Runs for failures too, since addCache ignores a null bitmap; the cache is filled
            // even when the request was cancelled.
            if (cacheInMemory) {
                addCache(c.mTaskCacheKey, bitmap);
            }
        }
        final Bitmap result = bitmap;
        final ErrorVolley err = error;
        // Both the pending check and the listener call run on the main thread, so a cancelRequest
        // made on the main thread before this runnable runs always suppresses the callback.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean due;
                synchronized (mPending) {
                    due = mPending.containsKey(c);
                    // Removed in every case, so a container is delivered at most once.
                    mPending.remove(c);
                }
                if (!due || c.mListener == null) {
                    return;
                }
                if (result != null) {
                    // mBitmap is set only on success, just before onResponse.
                    c.mBitmap = result;
                    c.mListener.onResponse(c, false);
                } else {
                    c.mListener.onErrorResponse(err);
                }
            }
        });
    }

    private static byte[] fetch(String url) throws IOException {
        // A null or empty URL fails as an IOException, which load turns into an ErrorVolley.
        if (CacheUtils.isEmpty(url)) {
            throw new IOException("no url");
        }
        Request request = new Request.Builder().url(url).build();
        try (Response response = OkHttpClientHolder.getOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // The whole body is read into memory.
            return response.body().bytes();
        }
    }

    /** Writes the bytes to the key's file (only keys that are absolute paths); false if not written. */
    private static boolean save(File file, byte[] data) {
        // Keys that are not absolute paths are never written to disk.
        if (!file.isAbsolute()) {
            return false;
        }
        file.getParentFile().mkdirs();
        // Bytes go to a ".tmp" sibling first and are then renamed onto the key's path, so that
        // path only ever receives a completely written file.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        // Returns false when the rename fails, and the caller then decodes the bytes directly.
        return tmp.renameTo(file);
    }
}
