/*
 * Runs each GET or POST as a task on a shared daemon thread pool, so no call blocks the caller and
 * every listener callback arrives on a pool thread. fetch does the network work for both: it opens
 * the connection, treats any non-2xx code as a failure, and on success updates the server time,
 * caches GET bodies and reports the headers, then the body. The cache lives in a static map shared
 * by every channel and in files under the cache directory. It is keyed by the URL with its
 * timestamp and sign parameters removed.
 */
package com.torbedor.net;

import com.torbedor.iReader.Platform.Collection.behavior.RealTimeRepairReporter;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GET (request) and POST (post) on a background executor. Events go to the HttpEventListener on that
 * thread: 10 with the response headers (Map of HttpURLConnection.getHeaderFields()), then 5 with the
 * body String; 0 on failure. State 13 first offers the cached body of the URL (stored under the same
 * flag) to the HttpCacheListener and stops when it answers true; 10 and 2 always ask the server.
 */
public class HttpChannel {
    private static final int TIMEOUT_MS = 15000;
    /**
     * The cached pool grows as needed, and its daemon threads don't keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "HttpChannel");
        t.setDaemon(true);
        return t;
    });
    /** Cache key (URL without timestamp/sign) -> {flag, body}. */
    private static final Map<String, String[]> sCache = new ConcurrentHashMap<>();

    private HttpEventListener mListener;
    private HttpCacheListener mCacheListener;

    public void setHttpEventListener(HttpEventListener l) {
        mListener = l;
    }

    public void setCacheListener(HttpCacheListener l) {
        mCacheListener = l;
    }

    public void request(final String url, final int state, final int flag) {
        EXECUTOR.execute(() -> {
            // Only state 13 with a cache listener consults the cache; a miss, a different flag or
            // a false answer falls through to the network.
            if (state == 13 && mCacheListener != null) {
                String cached = readCache(url, flag);
                if (cached != null && mCacheListener.isCacheAvailable(cached)) return;
            }
            fetch(url, null, flag);
        });
    }

    public void post(final String url, final Map<String, String> params) {
        // The form is built on the caller's thread. A null key encodes as "null" and a null value
        // as empty, so a→"x y", b→null gives "a=x+y&b=".
        StringBuilder form = new StringBuilder();
        try {
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
            }
        } catch (java.io.UnsupportedEncodingException ignored) {
            // UTF-8 is always there
        }
        // Flag 0 is passed, but POST bodies never reach the cache, because fetch writes it only
        // when form is null.
        EXECUTOR.execute(() -> fetch(url, form.toString(), 0));
    }

    private void fetch(String url, String form, int flag) {
        HttpEvent event = new HttpEvent(url);
        Map<String, List<String>> headers;
        String body;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new java.net.URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // Any non-null form, even an empty one, makes the request a POST.
            if (form != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Non-2xx answers land in the catch below, so listeners see them as event 0.
            if (code < 200 || code >= 300) throw new java.io.IOException("HTTP " + code + " " + url);
            headers = conn.getHeaderFields();
            try (InputStream in = conn.getInputStream()) {
                body = readAll(in);
            }
        } catch (Exception e) {
            // Every failure is logged, reported to the repair reporter when one exists and sent as
            // event 0 with the exception text; nothing is cached.
            LOG.E("HttpChannel", "request failed: " + e);
            RealTimeRepairReporter repair = IreaderApplication.getRepairReporter();
            if (repair != null) {
                repair.postEvent("request_fail", url + " " + e);
                repair.triggerUpload();
            }
            if (mListener != null) mListener.onHttpEvent(event, 0, String.valueOf(e));
            return;
        } finally {
            // Runs on both paths; the body has already been read into memory, so the listener
            // calls below come after the disconnect.
            if (conn != null) conn.disconnect();
        }
        // The server-time update sees the headers before any listener does.
        Util.setServerTimeFromHeader(headers);
        if (form == null) writeCache(url, flag, body);
        if (mListener != null) {
            // The headers always come before the body for the same HttpEvent.
            mListener.onHttpEvent(event, 10, headers);
            mListener.onHttpEvent(event, 5, body);
        }
    }

    private static String cacheKey(String url) {
        return url.replaceAll("([?&])(timestamp|sign)=[^&]*", "$1").replaceAll("&{2,}", "&").replaceAll("[?&]+$", "");
    }

    private static File cacheFile(String key) {
        // One file per key, named by the key's MD5, in an http folder of the cache directory.
        return new File(PATH.getCacheDir() + "http" + File.separator + MD5.md5(key));
    }

    private static String readCache(String url, int flag) {
        String key = cacheKey(url);
        // Memory is checked first; the file is read only on a miss, and its entry is then kept in
        // sCache.
        String[] entry = sCache.get(key);
        if (entry == null) {
            try {
                File f = cacheFile(key);
                if (!f.isFile()) return null;
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                // The first line holds the flag and the rest holds the body; a file with no
                // newline makes substring throw, and it reads as no cache.
                int nl = text.indexOf('\n');
                entry = new String[]{text.substring(0, nl), text.substring(nl + 1)};
                sCache.put(key, entry);
            } catch (Exception e) {
                return null;
            }
        }
        // An entry stored under another flag counts as a miss but stays in place.
        return String.valueOf(flag).equals(entry[0]) ? entry[1] : null;
    }

    private static void writeCache(String url, int flag, String body) {
        String key = cacheKey(url);
        // Memory is updated even when the file write below fails.
        sCache.put(key, new String[]{String.valueOf(flag), body});
        try {
            File f = cacheFile(key);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write((flag + "\n" + body).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            LOG.E("HttpChannel", "cache write failed: " + e);
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until the end of the stream, holding the whole body in memory, and decodes it as
        // UTF-8.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
