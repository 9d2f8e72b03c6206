/*
 * Reads the pure-reading flag from SPHelper's preferences under KEY_PURE_READING, giving false
 * when nothing was stored.
 */
package readmode;

import com.torbedor.iReader.DB.SPHelper;

/** Reading modes kept in the preferences. */
public class ReadBookUtil {
    public static final String KEY_PURE_READING = "read_mode_pure";

    public static boolean isPureReading() {
        return SPHelper.getInstance().getBoolean(KEY_PURE_READING, false);
    }
}
