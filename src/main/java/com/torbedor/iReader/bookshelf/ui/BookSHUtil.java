package com.torbedor.iReader.bookshelf.ui;

import com.torbedor.iReader.DB.SPHelper;

/** Bookshelf settings. */
public class BookSHUtil {
    public static final String KEY_SORT = "bookshelf_sort";
    public static final int SORT_BY_TIME = 0;

    /** Whether the shelf is sorted by reading time (the default), so a book just read moves first. */
    public static boolean isTimeSort() {
        return SPHelper.getInstance().getInt(KEY_SORT, SORT_BY_TIME) == SORT_BY_TIME;
    }
}
