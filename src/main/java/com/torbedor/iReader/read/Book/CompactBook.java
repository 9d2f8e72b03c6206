/*
 * A ChapterPatchBook subclass that changes nothing except reporting book type 8.
 */
package com.torbedor.iReader.read.Book;

public class CompactBook extends ChapterPatchBook{
    protected CompactBook(String filePath) {
        super(filePath);
    }

    @Override
    public int getBookType() {
        return 8;
    }
}
