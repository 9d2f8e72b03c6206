/*
 * Lazily builds one shared OkHttpClient with a 15-second connect timeout and a 30-second read
 * timeout; the synchronized getter gives concurrent first callers the same instance.
 */
package com.torbedor.iReader.cache;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** The app's one OkHttpClient, shared by ImageLoader and Glide (GlideModuleImpl). */
public class OkHttpClientHolder {

    private static OkHttpClient sClient;

    public static synchronized OkHttpClient getOkHttpClient() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }
}
