package com.torbedor.iReader.app;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The main tab the user last chose, kept across launches as a tab code: 1 shelf, 3 listen, 4 cartoon, 5 me,
 * 6 bookstore, 7 category (0 before any choice).
 */
public class TabTracker {
    private static final String KEY = "main_tab_tracker";

    public static int getCurrentTab() {
        return SPHelper.getInstance().getInt(KEY, 0);
    }

    public static void setCurrentTab(int tab) {
        SPHelper.getInstance().setInt(KEY, tab);
    }
}
