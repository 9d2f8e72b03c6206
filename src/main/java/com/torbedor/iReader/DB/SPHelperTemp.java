/*
 * The same typed access as SPHelper on a separate preferences file, with its own lazily made
 * singleton.
 */
package com.torbedor.iReader.DB;

/** Typed access to the second SharedPreferences file (short-lived UI state: shown dates, tab, rec-book). */
public class SPHelperTemp extends SPHelper {
    private static SPHelperTemp sInstance;

    private SPHelperTemp() {
        super("ireader_prefs_temp");
    }

    public static synchronized SPHelperTemp getInstance() {
        if (sInstance == null) sInstance = new SPHelperTemp();
        return sInstance;
    }
}
