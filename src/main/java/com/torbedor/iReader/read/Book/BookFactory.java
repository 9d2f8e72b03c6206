/*
 * Picks the book class by file extension, case-insensitively, so "A.CHM" also becomes a ChmBook.
 * For any other file, a given BookProperty overrides the new CompactBook's id and name, and the
 * item is saved to the database at once. ChmBook ignores the property.
 */
package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.DB.DBAdapter;

/** Makes the book model for a file: .chm files are web-page books, the rest go through the layout core. */
public class BookFactory {
    public static BaseBook createBook(String file, BookProperty property) {
        if (file.toLowerCase().endsWith(".chm")) return new ChmBook(file);
        CompactBook book = new CompactBook(file);
        if (property != null) {
            book.bookProperty = property;
            book.bookItem.mBookID = property.getBookId();
            book.bookItem.mName = property.getBookName();
            DBAdapter.getInstance().updateBook(book.bookItem);
        }
        return book;
    }
}
