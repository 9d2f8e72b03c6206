/* Stand-in for the native layout core's book info (see core.java). */
package com.torbedor.iReader.JNI;

/** What the layout core knows about the open book. */
public class BookInfo {
    public int mBookType;

    public BookInfo(int bookType) {
        mBookType = bookType;
    }
}
