/*
 * Configures Glide to prefer RGB_565 decoding, keep up to 250 MiB of disk cache in the app cache
 * directory, and fetch GlideUrl streams through the app's shared OkHttp client.
 */
package com.torbedor.iReader.cache;

import android.content.Context;

import com.torbedor.iReader.app.PATH;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.torbedor.iReader.reject.VersionCode;

import java.io.InputStream;

import okhttp3.OkHttpClient;

@VersionCode(710000)
public class GlideModuleImpl implements GlideModule {

	private static final int MAX_DISK_CACHE_SIZE = 250 * 1024 * 1024;

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		// RGB_565 uses two bytes per pixel, half of ARGB_8888, at the cost of alpha.
		builder.setDecodeFormat(DecodeFormat.PREFER_RGB_565);
		builder.setDiskCache(new DiskLruCacheFactory(PATH.getCacheDir(), MAX_DISK_CACHE_SIZE));
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
		OkHttpClient okHttpClient = OkHttpClientHolder.getOkHttpClient();
		glide.register(GlideUrl.class, InputStream.class, new com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader.Factory(okHttpClient));
	}
}
