/*
 * Snapshot of the reader preferences, taken once in the package-private constructor that ConfigMgr
 * calls.
 */
package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.DB.SPHelper;

/** Reader settings, read from preferences. */
public class ReadConfig {
    /** Page-turn effect; 3 is the scrolling mode without chapter-end cards. */
    public int mBookEffectMode;
    /** 1 portrait, 0 landscape. */
    public int mScreenDirection;
    public boolean mEnableTwoPage;
    public boolean mEnableRealBook;

    /**
     * Missing keys fall back to effect 0, portrait, and both page options off.
     */
    ReadConfig(SPHelper sp) {
        mBookEffectMode = sp.getInt("read_book_effect_mode", 0);
        mScreenDirection = sp.getInt("read_screen_direction", 1);
        mEnableTwoPage = sp.getBoolean("read_enable_two_page", false);
        mEnableRealBook = sp.getBoolean("read_enable_real_book", false);
    }
}
