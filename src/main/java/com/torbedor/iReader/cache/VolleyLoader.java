/*
 * Serves as the process-wide entry point for bitmap loading and caching, wrapping one ImageLoader
 * that init builds once with an optional LRU memory cache sized from CacheConfig. Callers fetch
 * cached or resource bitmaps synchronously, or start asynchronous loads that return an
 * ImageContainer. View-bound loads store that container in the view's tags, so a repeat request
 * either reuses it or cancels it. The current skin name is folded into resource cache keys so each
 * skin's bitmaps are cached separately, and onAppExit undoes the memory-callback registration made
 * in init.
 */
package com.torbedor.iReader.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.os.Build;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;

import imagecache.CacheConfig;
import imagecache.LruBitmapCache;
import imagecache.MemoryTrimImageLoader;

/**
 * 图片缓存管理
 *
 */
public class VolleyLoader {

	private static volatile VolleyLoader instance;

	private ImageLoader imageLoader;
	/**
	 * Guarded by this object's lock in getCurrSkinName and switchSkinName.
	 */
	private String skinName;
	/**
	 * disk cache path
	 */
	private String cacheDir;

	public static final String SUFFIX = "/assets/";
	public static final String SUFFIX_RAW = "/res/raw/";
	public static final String CACHE_LRU = "lru";
	public static final String CACHE_SOFT = "soft";


	private VolleyLoader() {
		this.init(PATH.getCacheDir(), CACHE_LRU);
	}

	public static VolleyLoader getInstance() {
		if (instance == null) {
			synchronized (VolleyLoader.class) {
				if (instance == null) {
					instance = new VolleyLoader();
				}
			}

			return instance;
		}
		return instance;
	}

	protected synchronized String getCurrSkinName() {
		if (skinName == null) {
			return "";
		}
		return skinName;
	}

	/**
	 * Runs only until an ImageLoader exists; later calls, even with other arguments, change
	 * nothing. Any type other than lru (case-insensitive) passes a null cache to the loader.
	 */
	public final void init(String cacheDir, String bitmapCacheType) {
		if (imageLoader != null) {
			return;
		}
		this.cacheDir = cacheDir;

		LruBitmapCache cache = null;
		if (bitmapCacheType != null && bitmapCacheType.equalsIgnoreCase(CACHE_LRU)) {
			CacheConfig.Builder builder = new CacheConfig.Builder(APP.getAppContext());
			CacheConfig config = builder.build();
			cache = new LruBitmapCache(config.getMaxCacheSize());
		}

		// On API 14 and up, the loader is registered for component callbacks so it can react to
		// memory-trim events; onAppExit unregisters it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			imageLoader = new MemoryTrimImageLoader(cache);
			APP.getAppContext().registerComponentCallbacks((MemoryTrimImageLoader) imageLoader);
		} else {
			imageLoader = new ImageLoader(cache);
		}
	}

	public boolean isCached(String key) {
		return key != null && !key.equals("")
				&& imageLoader.isCached(key);
	}

	public synchronized void switchSkinName(String skin) {
		this.skinName = skin;
	}

	/**
	 * 根据url(key)获取Bitmap
	 */
	public Bitmap getCachedBitmap(String key, int dw, int dh) {
		if (imageLoader == null) {
			return null;
		}
		return imageLoader.getCachedBitmap(key, dw, dh);
	}

	public Bitmap getCachedBitmap(final String key) {
		return imageLoader.getCachedBitmap(key);
	}

	/**
	 * 添加到缓存
	 */
	public void addCache(String key, Bitmap bitmap) {
		if (CacheUtils.isEmpty(key)) {
			return;
		}
		if (imageLoader != null) {
			imageLoader.addCache(key, bitmap);
		}
	}

	/**
	 * 获取一个Bitmap
	 */
	public Bitmap get(Context contextResourse, int resId) {
		if (resId == 0) {
			return null;
		}

		if (imageLoader == null) {
			return null;
		}
		if (CacheUtils.isEmpty(this.getCurrSkinName())) {
			return imageLoader.getResourceBitmap(contextResourse, resId);
		}
		// With a skin set, the cache key is the resource id followed by the skin name; for
		// example, id 5 and skin night give 5night, so each skin keeps its own entry.
		return imageLoader.getResourceBitmap(contextResourse, resId, resId + this.skinName);
	}

	public Bitmap get(Context contextResourse, int resId, String loadCacheKey) {
		if (imageLoader == null) {
			return null;
		}
		if (resId == 0) {
			return null;
		}

		// An empty loadCacheKey uses the plain resource lookup, the same as when no skin is set.
		if (CacheUtils.isEmpty(loadCacheKey)) {
			return imageLoader.getResourceBitmap(contextResourse, resId);
		}
		return imageLoader.getResourceBitmap(contextResourse, resId, resId + loadCacheKey);
	}

	/**
	 * 获取一张Bitmap
	 */
	public Bitmap get(Context contextResourse, final String key) {
		if (CacheUtils.isEmpty(key) || imageLoader == null) {
			return null;
		}
		return imageLoader.getBitmap(contextResourse, key);
	}

	/**
	 * 根据url(key)获取Bitmap
	 */
	public Bitmap get(Context contextResourse, final String key, int dw, int dh) {
		if (CacheUtils.isEmpty(key) || imageLoader == null) {
			return null;
		}
		return imageLoader.getBitmap(contextResourse, key, dw, dh);
	}

	public Bitmap get(final String key, int dw, int dh) {
		if (CacheUtils.isEmpty(key) || imageLoader == null) {
			return null;
		}
		return imageLoader.getBitmap(key, dw, dh);
	}

	public ImageContainer get(View v, final String requestUrl, final String cacheKey, final ImageListener listener) {
		return get(v, requestUrl, cacheKey, listener, 0, 0);
	}

	/**
	 * 异步加载一张图片（不需要@{ImageCallback}在回调中对View进行处理）
	 *
	 * @param v                 应用了该图片的视图
	 * @param requestUrl        实际请求url
	 * @param cacheKey          缓存的key
	 * @param listener     实际图片处理动作，如果要设置上View，需要设置好tag，否则滚动会有bug 如 v.setTag(url); 然后在listener里面做一次 String url = (String) v.getTag();
	 *                               if (ImageCallback.this.url.equals(url)) { imageView.setImageBitmap(cont.getBitmap()); }
	 *                               <p/>
	 *                               这样就能解决滚动错乱的问题
	 * @param width             最大宽度
	 * @param height            最大高度
	 */
	public ImageContainer get(View v, final String requestUrl, String cacheKey, final ImageListener listener, int width, int height) {
		if (imageLoader == null) {
			return null;
		}
		if (CacheUtils.isEmpty(cacheKey)) {
			return null;
		}
		// The task key ties the stored entry to the requested size, so the same cacheKey at
		// another size does not match the view's stored holder.
		String taskCacheKey = CacheUtils.createTaskCacheKey(cacheKey, width, height); // 区分不同缓存纹理资源大小的值存储
		int tag = v.getId();
		// A view with no positive id falls back to an unbound load, so nothing is stored on the
		// view for reuse or cancel.
		if (tag <= 0) {
			return get(requestUrl, cacheKey, listener, width, height);
		}

		ImageContainer holder = (ImageContainer) v.getTag(tag);
		// Reuse needs a live bitmap and the same size key; the listener is then called at once
		// with true and no new request starts.
		if (holder != null
				&& !CacheUtils.isBitmapInvalid(holder.mBitmap)
				&& taskCacheKey.equals(holder.mTaskCacheKey)) {
			listener.onResponse(holder, true);
			return holder;
		}

		// A stale or mismatched holder is cancelled first, so its request is dropped before the
		// new container is stored on the view.
		if (holder != null) {
			holder.cancelRequest();
		}

		ImageContainer container = imageLoader.loadImage(requestUrl, cacheKey,
				listener, width, height);
		v.setTag(tag, container);
		return container;
	}

	/**
	 * 异步加载一张图片（不需要@{ImageCallback}在回调中对View进行处理）
	 *
	 * @param v                   应用了该图片的视图
	 * @param requestUrl          实际请求url
	 * @param cacheKey            缓存的key
	 * @param listener       实际图片处理动作，如果要设置上View，需要设置好tag，否则滚动会有bug 如 v.setTag(url); 然后在listener里面做一次 String url = (String) v.getTag();
	 *                                 if (ImageCallback.this.url.equals(url)) { imageView.setImageBitmap(cont.getBitmap()); }
	 *                                 <p/>
	 *                                 这样就能解决滚动错乱的问题
	 * @param width               最大宽度
	 * @param height              最大高度
	 * @param singleViewCacheStep 单个View 存储的 View 最大数 如 v.setTag(ID * (singleViewCacheStep + 1)); 这里的值不应该太大，避免 View 长时间未释放导致泄露
	 */
	public ImageContainer get(View v, final String requestUrl, String cacheKey, final ImageListener listener, int width, int height, int singleViewCacheStep) {
		if (imageLoader == null) {
			return null;
		}
		if (CacheUtils.isEmpty(cacheKey)) {
			return null;
		}
		String taskCacheKey = CacheUtils.createTaskCacheKey(cacheKey, width, height); // 区分不同缓存纹理资源大小的值存储
		int tag = v.getId();
		if (tag <= 0) {
			return get(requestUrl, cacheKey, listener, width, height);
		}
		// Scales the id by the step; for example, id 10 with step 2 gives tag 30, so different
		// steps use different tag keys on the same view.
		tag = tag * (singleViewCacheStep + 1); // 保证不用View临近随机冲突的value
		ImageContainer holder = (ImageContainer) v.getTag(tag);
		if (holder != null
				&& !CacheUtils.isBitmapInvalid(holder.mBitmap)
				&& taskCacheKey.equals(holder.mTaskCacheKey)) {
			listener.onResponse(holder, true);
			return holder;
		}

		if (holder != null) {
			holder.cancelRequest();
		}

		ImageContainer container = imageLoader.loadImage(requestUrl, cacheKey,
				true, listener, width, height, Config.RGB_565);
		v.setTag(tag, container);
		return container;
	}

	/**
	 * 异步加载一张图片
	 *
	 * @param requestUrl url
	 */
	@Deprecated
	public ImageContainer get(final String requestUrl, String cacheKey,
							  final ImageListener listener) {
		return get(requestUrl, cacheKey, listener, 0, 0);
	}

	public ImageContainer get(final String requestUrl, String cacheKey, final ImageListener listener,
							  Config config) {
		return get(requestUrl, cacheKey, listener, 0, 0, config);
	}

	/**
	 * 异步加载一张图片
	 */
	public ImageContainer get(final String requestUrl, String cacheKey, final ImageListener listener, int width, int height) {
		return get(requestUrl, cacheKey, listener, width, height, Config.RGB_565);
	}

	/**
	 * 异步加载一张图片
	 */
	public ImageContainer get(final String requestUrl, String cacheKey, final ImageListener listener, int width, int height, Config config) {
		if (imageLoader == null) {
			return null;
		}

		// With no cache key, one is built from the disk cache directory plus the url hash, width
		// and height; for example, hash 12345 at 100 by 200 gives cacheDir + 12345100200.
		if (CacheUtils.isEmpty(cacheKey)) {
			cacheKey = cacheDir + buildCacheKey(requestUrl, width, height);
		}

		return imageLoader.loadImage(requestUrl, cacheKey, listener,
				width, height, config);
	}

	/**
	 * The field is read into a local once, so the null check and the call use the same loader.
	 */
	protected void cancelImage(ImageContainer container) {
		ImageLoader loader = this.imageLoader;
		if (loader != null) loader.cancelRequest(container);
	}

	/**
	 * 生成一个缓存key
	 */
	private String buildCacheKey(String url, int w, int h) {
		return String.valueOf(url.hashCode()) + w + h;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public void pauseLoadBitmap() {
	}

	public void resumeLoadBitmap() {
	}

	/**
	 * APP 退出时调用，取消 ImageLoader 的组件回调注册
	 */
	public void onAppExit() {
		// Only API 14 and up registered the callbacks in init, so only those builds unregister
		// them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (imageLoader != null && imageLoader instanceof MemoryTrimImageLoader) {
				APP.getAppContext().unregisterComponentCallbacks((MemoryTrimImageLoader) imageLoader);
			}
		}
	}
}
