package com.torbedor.iReader.bookshelf.ui;

import com.torbedor.iReader.DB.SPHelper;

/** Bookshelf settings: sorted by reading time (0, the default) moves a book just read first. */
public class BookSHUtil {
    public static boolean isTimeSort() {
        return SPHelper.getInstance().getInt("bookshelf_sort", 0) == 0;
    }
}
