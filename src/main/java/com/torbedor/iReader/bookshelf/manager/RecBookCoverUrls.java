package com.torbedor.iReader.bookshelf.manager;

import com.torbedor.iReader.app.URL;

/** Cover image URL of a store book. */
public class RecBookCoverUrls {
    public static String getCoverUrl(int bookType, int bookId) {
        return URL.URL_BOOK_COVER + "?type=" + bookType + "&bookId=" + bookId;
    }
}
