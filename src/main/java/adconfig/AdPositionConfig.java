/*
 * Reads the ad-position JSON asset once, lazily, and answers lookups against it. The static
 * queries for a position go through section, which looks up a key inside the "positions" or
 * "sources" object of the root. getConfig wraps one source's object in an instance that keeps its
 * app id and its map from position to code. Every lookup returns null, false or 0 when the file,
 * the section or the key is missing, so callers must handle config that isn't there rather than
 * expect an exception.
 */
package adconfig;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Ad configuration from assets/ad_position.json: "sources" gives per ad source its app id and a code id per
 * position; "positions" gives per position its ordered sources and whether they rotate (over which indexes).
 */
public class AdPositionConfig {
    private static final String FILE = "ad_position.json";
    /**
     * Parsed file, cached only after a successful read; after a failed read it stays null, so the
     * next call tries the asset again.
     */
    private static JSONObject sRoot;

    private final String appId;
    private final JSONObject codes;

    private AdPositionConfig(JSONObject source) {
        appId = source.optString("appId", null);
        codes = source.optJSONObject("codes");
    }

    /** null for a source the file doesn't name. */
    public static AdPositionConfig getConfig(String source) {
        JSONObject s = section("sources", source);
        return s == null ? null : new AdPositionConfig(s);
    }

    public String getAppId() {
        return appId;
    }

    /** null when the source has no code id for the position. */
    public String getCodeId(String position) {
        // Example: with codes {"splash":"123"}, "splash" gives "123" and "banner" gives null,
        // because optString with a null fallback returns that fallback for an absent key.
        return codes == null || position == null ? null : codes.optString(position, null);
    }

    public static String[] getSources(String position) {
        JSONObject p = section("positions", position);
        JSONArray a = p == null ? null : p.optJSONArray("sources");
        if (a == null) return null;
        String[] sources = new String[a.length()];
        for (int i = 0; i < sources.length; i++) {
            // Array order is kept, and callers get the sources in the order the file lists them.
            sources[i] = a.optString(i);
        }
        return sources;
    }

    public static boolean isCircular(String position) {
        JSONObject p = section("positions", position);
        return p != null && p.optBoolean("circular");
    }

    public static int[] getCircularIndexes(String position) {
        JSONObject p = section("positions", position);
        JSONArray a = p == null ? null : p.optJSONArray("circularIndexes");
        if (a == null) return null;
        int[] indexes = new int[a.length()];
        for (int i = 0; i < indexes.length; i++) {
            // Elements that are not numbers become 0, because optInt falls back to 0.
            indexes[i] = a.optInt(i);
        }
        return indexes;
    }

    /** Every how many chapters the position's ad shows; 0 when it names none. */
    public static int getChapterInterval(String position) {
        JSONObject p = section("positions", position);
        return p == null ? 0 : p.optInt("chapterInterval");
    }

    private static JSONObject section(String section, String key) {
        JSONObject s = root().optJSONObject(section);
        // A null key returns null before optJSONObject is asked, and a missing section yields null
        // for every key.
        return s == null || key == null ? null : s.optJSONObject(key);
    }

    private static synchronized JSONObject root() {
        if (sRoot == null) {
            // synchronized makes the first read happen once even when several threads ask at
            // start; later calls only return the cached object.
            try (InputStream in = APP.getAppContext().getAssets().open(FILE)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // The copy loop ends when read returns -1 at the end of the stream.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                sRoot = new JSONObject(out.toString("UTF-8"));
            } catch (Exception e) {
                LOG.E("AdPositionConfig", "cannot read " + FILE + ": " + e);
                // The empty object is not cached, so for now every lookup answers as not
                // configured, and the next call reads the asset again.
                return new JSONObject();
            }
        }
        return sRoot;
    }
}
