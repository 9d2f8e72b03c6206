/*
 * Carries a store book's id and name from the download answer into BookFactory, which copies both
 * into the book item. Id and name are fixed at construction, while the fine-book flag stays
 * writable.
 */
package com.torbedor.iReader.read.Book;

/** What the store says about one of its books. */
public class BookProperty {
    private final int bookId;
    private final String bookName;
    public boolean isFineBookNotFromEbk;

    public BookProperty(int bookId, String bookName, boolean isFineBookNotFromEbk) {
        this.bookId = bookId;
        this.bookName = bookName;
        this.isFineBookNotFromEbk = isFineBookNotFromEbk;
    }

    public int getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }
}
