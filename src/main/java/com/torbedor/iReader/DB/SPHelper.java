/*
 * Wraps a named, private SharedPreferences file with typed getters and setters. Every call fetches
 * the preferences from the current application context. Every setter commits with apply, so the
 * value is in memory at once and reaches disk in the background.
 */
package com.torbedor.iReader.DB;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;

/** Typed access to the app's persistent SharedPreferences file. */
public class SPHelper {
    private static SPHelper sInstance;
    /**
     * Subclasses pass their own file name, so they share this code but not the stored keys.
     */
    private final String fileName;

    protected SPHelper(String fileName) {
        this.fileName = fileName;
    }

    public static synchronized SPHelper getInstance() {
        if (sInstance == null) sInstance = new SPHelper("ireader_prefs");
        return sInstance;
    }

    /** Asked of the current application each time (the context caches the file), so a new application is followed. */
    private SharedPreferences sp() {
        return APP.getAppContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean def) {
        return sp().getBoolean(key, def);
    }

    public void setBoolean(String key, boolean value) {
        // apply reports no failure; a read right after sees the new value from memory.
        sp().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int def) {
        return sp().getInt(key, def);
    }

    public void setInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public long getLong(String key, long def) {
        return sp().getLong(key, def);
    }

    public void setLong(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }

    public String getString(String key, String def) {
        return sp().getString(key, def);
    }

    public void setString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }
}
