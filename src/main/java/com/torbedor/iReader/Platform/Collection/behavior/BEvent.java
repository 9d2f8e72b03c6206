/*
 * The public event methods convert maps or record objects with toJson, build an EventPacket named
 * by action and page type, and pass both to enqueue. enqueue packs and appends on the analytics
 * thread, so serial order matches file order. behaviorQueue makes the behaviour config and queue
 * lazily and registers them in sQueues and sConfigs, the maps that upload and trigUploadTimer
 * consult. Other queues can be registered through addEventQueue and addConfigs, and only
 * registered configs get timed uploads.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.content.Context;

import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Collection.behavior.repair.RepairEventQueue;
import com.torbedor.iReader.Platform.Collection.behavior.repair.UploadListener;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import analytics.AnalyticsTopics;

/**
 * Analytics entry point. Every record becomes JSON, is wrapped in an EventPacket with a rising serial
 * number and appended, on the one analytics thread, to its queue's file. Uploads POST a queue's lines
 * to the server under the config's topic; sent lines are removed only when the server took them.
 */
public class BEvent {

    /** The behaviour queue uploads by itself each time it holds a multiple of this many lines. */
    static final int BEHAVIOR_CACHE_SIZE = 50;

    /**
     * One daemon thread runs the appends and uploads started here one at a time, in submission
     * order, and does not keep the process alive.
     */
    private static final ScheduledExecutorService sWorker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BEvent");
            t.setDaemon(true);
            return t;
        }
    });
    private static final Map<EventConfig, RepairEventQueue> sQueues = new ConcurrentHashMap<>();
    private static final Set<EventConfig> sConfigs = ConcurrentHashMap.newKeySet();
    /**
     * Starts at 0 in each process, so the first packet gets 1.
     */
    private static int sSerial;
    private static EventConfig sBehaviorConfig;

    public static Context getAppContext() {
        return APP.getAppContext();
    }

    /** Runs r on the analytics thread. */
    public static void post(Runnable r) {
        sWorker.execute(r);
    }

    public static void addEventQueue(EventConfig config, RepairEventQueue queue) {
        sQueues.put(config, queue);
    }

    public static void addConfigs(EventConfig config) {
        sConfigs.add(config);
    }

    /** Uploads the queue of a registered config after delay ms (type 1: upload whatever is queued). */
    public static void trigUploadTimer(long delay, int type, final EventConfig config) {
        // A null or unregistered config schedules nothing.
        if (config == null || !sConfigs.contains(config)) return;
        sWorker.schedule(new Runnable() {
            @Override
            public void run() {
                upload(config);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /** Exposure from a flat map; a non-null extra goes in as "ext". flag is always true at the callers. */
    public static void showEvent(Map<String, String> data, boolean flag, Object extra) {
        record("show", data, extra);
    }

    public static void clickEvent(Map<String, String> data, boolean flag, Object extra) {
        record("click", data, extra);
    }

    public static void event(String name) {
        record(name, null, null);
    }

    public static void event(String name, Map<String, String> params) {
        record(name, params, null);
    }

    /** The form Util.showEvent hands over. */
    public static void showEvent(EventMapData data) {
        // Record objects go through toJson's public-field path, and the record's page_type names
        // the packet.
        enqueue(new EventPacket("show", data.page_type), toJson(data));
    }

    public static void clickEvent(EventMapData data) {
        enqueue(new EventPacket("click", data.page_type), toJson(data));
    }

    /** Wraps one record: the packet gets the next serial number. Called on the analytics thread. */
    public static synchronized String pack(EventPacket packet, Object record) {
        // synchronized keeps the increment atomic even if pack is called from more than one
        // thread.
        packet.serialNumber = ++sSerial;
        return packet.buildJson(String.valueOf(record));
    }

    private static void record(String action, Map<String, String> data, Object extra) {
        Object map = toJson(data);
        // toJson gives null for a null map, and an empty object is used instead; the check also
        // covers the string toJson returns when it fails.
        JSONObject json = map instanceof JSONObject ? (JSONObject) map : new JSONObject();
        try {
            // The extra is converted the same way, so a record object becomes an object of its
            // public non-null fields.
            if (extra != null) json.put("ext", toJson(extra));
        } catch (Exception e) {
            LOG.e(e);
        }
        // The map's page_type names the packet's page type; without one it is empty text.
        enqueue(new EventPacket(action, data == null || data.get("page_type") == null ? "" : data.get("page_type")), json);
    }

    private static void enqueue(final EventPacket packet, final Object record) {
        post(new Runnable() {
            @Override
            public void run() {
                RepairEventQueue queue = behaviorQueue();
                // pack runs right before append on the same thread, so serial numbers rise in the
                // file's line order.
                queue.append(pack(packet, record));
                // Example: with 50 per batch, an upload runs when an append brings the queue to
                // 50, 100 or 150 lines; failed lines stay, and the next try comes at the next
                // multiple.
                if (queue.size() % BEHAVIOR_CACHE_SIZE == 0) upload(sBehaviorConfig);
            }
        });
    }

    /** The behaviour queue, kept under the app's cache dir; created on first use. */
    static synchronized RepairEventQueue behaviorQueue() {
        // Synchronized so that concurrent first callers create only one config and one queue.
        if (sBehaviorConfig == null) {
            sBehaviorConfig = new EventConfig.Builder()
                    .setLogPath(getAppContext().getCacheDir() + File.separator + ".mob_analysis_behavior")
                    .setCacheSize(BEHAVIOR_CACHE_SIZE)
                    .setTopic(AnalyticsTopics.BEHAVIOR)
                    .build();
            // The log directory is made before the queue is created on it.
            new File(sBehaviorConfig.getLogPath()).mkdirs();
            addEventQueue(sBehaviorConfig, new RepairEventQueue(sBehaviorConfig));
            addConfigs(sBehaviorConfig);
        }
        return sQueues.get(sBehaviorConfig);
    }

    static synchronized EventConfig behaviorConfig() {
        // Called for its side effect, so the config exists before it is returned.
        behaviorQueue();
        return sBehaviorConfig;
    }

    /** One POST of all queued lines with the topic and a batch id; runs on the analytics thread. */
    static void upload(EventConfig config) {
        RepairEventQueue queue = sQueues.get(config);
        if (queue == null) return;
        // Every queued line goes out in one request, whatever the config's cache size.
        List<String> lines = queue.readLines();
        if (lines.isEmpty()) return;
        boolean ok = false;
        try {
            StringBuilder data = new StringBuilder();
            for (String line : lines) data.append(line).append('\n');
            // Topic and data are URL-encoded; the id from ReportKeys.generateSerialId is appended
            // as it is.
            String body = "topic=" + URLEncoder.encode(config.getTopic(), "UTF-8")
                    + "&id=" + ReportKeys.generateSerialId()
                    + "&data=" + URLEncoder.encode(data.toString(), "UTF-8");
            // Success needs a JSON reply with code 0; postForm returns "{}" for a non-200 status,
            // which yields -1 and counts as a failure.
            ok = new JSONObject(postForm(URL.URL_ANALYTICS_UPLOAD, body)).optInt("code", -1) == 0;
        } catch (Exception e) {
            LOG.e(e);
        }
        // Exactly the sent count is removed from the front, so anything appended after readLines
        // stays queued.
        if (ok) queue.removeFirst(lines.size());
        UploadListener listener = config.getUploadListener();
        if (listener != null) {
            // The listener is told after the queue is trimmed, on the thread that ran upload.
            if (ok) listener.onUploadSuccess(); else listener.onUploadFail();
        }
    }

    private static String postForm(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new java.net.URL(url).openConnection();
        try {
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            conn.setRequestProperty("Connection", "close"); // a batch now and then: no idle connection kept
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            // A non-200 status becomes an empty object, so the caller finds no code.
            if (conn.getResponseCode() != 200) return "{}";
            try (InputStream in = conn.getInputStream()) {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
                return bytes.toString("UTF-8");
            }
        } finally {
            // disconnect also runs when writing or reading throws.
            conn.disconnect();
        }
    }

    /** Maps, lists and the records' public fields (null fields left out) as org.json values. */
    static Object toJson(Object o) {
        // Example: a map {a: null} gives {"a": null} through JSONObject.NULL, while a record's
        // null field is left out.
        try {
            if (o == null) return null;
            if (o instanceof String || o instanceof Number || o instanceof Boolean) return o;
            if (o instanceof Map) {
                JSONObject json = new JSONObject();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    Object v = toJson(e.getValue());
                    json.put(String.valueOf(e.getKey()), v == null ? JSONObject.NULL : v);
                }
                return json;
            }
            if (o instanceof List) {
                JSONArray array = new JSONArray();
                for (Object item : (List<?>) o) array.put(toJson(item));
                return array;
            }
            JSONObject json = new JSONObject();
            // getFields covers public fields, inherited ones included; static fields are skipped.
            for (Field f : o.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && f.get(o) != null) json.put(f.getName(), toJson(f.get(o)));
            }
            return json;
        } catch (Exception e) {
            LOG.e(e);
            // Any failure, such as a JSON error while putting a value, falls back to the object's
            // string form.
            return String.valueOf(o);
        }
    }
}
