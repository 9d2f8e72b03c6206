package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

/**
 * Holds all of the data relevant to the state of an executing request for an image.
 */
public class ImageContainer {

	/**
	 * The most relevant/recent bitmap associated with this container. It is replaced on refresh.
	 */
	public Bitmap mBitmap;

	/**
	 * The http request url associated with this container.
	 */
	private final String mRequestUrl;

	/**
	 * The cache key that was associated with the request.
	 */
	public final String mCacheKey;

	/**
	 * Includes the requested size. VolleyLoader reuses a container on a view only when this key
	 * matches, so the same image at another size loads again.
	 */
	protected final String mTaskCacheKey;

	/**
	 * The callback used to notify the user when a response is received.
	 */
	public final ImageListener mListener;


	public ImageContainer(Bitmap bitmap, String requestUrl,
						  String cacheKey, String taskCacheKey, ImageListener listener) {
		mBitmap = bitmap;
		mRequestUrl = requestUrl;
		mListener = listener;
		mCacheKey = cacheKey;
		mTaskCacheKey = taskCacheKey;
	}

	/**
	 * Frees the request from the Loader.
	 */
	public void cancelRequest() {
		// Without a listener there is nothing to notify, so no cancel is passed on.
		if (mListener == null) {
			return;
		}
		VolleyLoader.getInstance().cancelImage(this);
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public String getRequestUrl() {
		return mRequestUrl;
	}

	/**
	 * Keys that VolleyLoader builds when none is given start with the cache dir, so they double as
	 * a path.
	 */
	public String getDiskFilePath() {
		return mCacheKey;
	}


}
