package com.torbedor.iReader.bookLibrary.model;

import com.torbedor.iReader.DB.SPHelper;

/** Bookstore settings: the main tab a logged-in user is sent to once a day (preference, default the bookstore). */
public class BookLibraryConfig {
    public static final String KEY_DEFAULT_TAB = "book_library_default_tab";
    private static final BookLibraryConfig INSTANCE = new BookLibraryConfig();

    public static BookLibraryConfig getInstance() {
        return INSTANCE;
    }

    public int getDefaultTabPosition() {
        return SPHelper.getInstance().getInt(KEY_DEFAULT_TAB, 1);
    }
}
