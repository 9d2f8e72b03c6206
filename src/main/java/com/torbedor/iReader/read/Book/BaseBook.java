/*
 * Holds a book's shelf row and the handler that receives its open states. The constructor loads
 * the row by file path or builds an unsaved one named after the file, and saveReadProgress later
 * inserts or updates it. Subclasses supply open and getBookType; every other reader feature falls
 * back to the do-nothing answers at the end.
 */
package com.torbedor.iReader.read.Book;

import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.DB.BookItem;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/** A book being read: its shelf row (a new file goes on the shelf once it opens) and the reader's handler (400, 401 open, 402 failed). */
public abstract class BaseBook {
    public BookItem bookItem;
    protected int openedBookType;
    private Handler handler;

    protected BaseBook(String filePath) {
        // A row found on the shelf brings its id and progress; on a miss a blank row is built,
        // which saveReadProgress inserts later.
        bookItem = DBAdapter.getInstance().queryBook(filePath);
        if (bookItem == null) {
            bookItem = new BookItem();
            bookItem.mFile = filePath;
            String name = new File(filePath).getName();
            // Drops the extension: "books/novel.txt" gives "novel", while a name with no dot, or
            // whose only dot is its first character as in ".txt", is kept whole.
            bookItem.mName = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        }
    }

    public abstract int open();

    public abstract int getBookType();

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    protected void notifyState(int state) {
        // Copied to a local so a close on another thread between the null check and the send can't
        // cause a NullPointerException; after close, states are dropped.
        Handler h = handler;
        if (h != null) h.sendEmptyMessage(state);
    }

    protected void sendMessage(Message msg) {
        Handler h = handler;
        if (h != null) h.sendMessage(msg);
    }

    public void close() {
        handler = null;
    }

    public void saveReadProgress(Object param, float offsetX, float offsetY) {
        DBAdapter db = DBAdapter.getInstance();
        // An id of -1 marks a row not yet stored, so it is inserted; otherwise the row is updated,
        // and when the shelf sorts by time it also moves to the front.
        if (bookItem.mID == -1) {
            db.insertBook(bookItem);
        } else {
            db.updateBook(bookItem);
            if (BookSHUtil.isTimeSort()) db.pushBookToFirstOrder(bookItem.mID);
        }
    }

    public boolean isReadPositionValid() {
        // Compares the type recorded by a successful open with the current one; a book never
        // opened keeps openedBookType at 0, so then this holds only if getBookType is 0.
        return openedBookType == getBookType();
    }

    // What a book without pages, chapters, bookmarks, URLs, search, notes or highlights answers.
    public void loadChm() throws IOException { }
    public boolean serveResource(OutputStream out, String url, int offset, int count) throws IOException { return false; }
    /**
     * Counts by building the whole chapter list, so a subclass that overrides getChapterList gets
     * a matching size.
     */
    public int getCatalogSize() { return getChapterList(false).size(); }
    /**
     * A single page and an empty chapter list are what a book without a layout reports.
     */
    public int getPageCount() { return 1; }
    public ArrayList<ChapterItem> getChapterList(boolean fetchChapterContent) { return new ArrayList<>(); }
    public ChapterItem getChapterByView(Object param) { return null; }
    public boolean addBookMark(Object param, String bookPositionInfo) { return false; }
    public boolean hasBookMark(Object param) { return false; }
    public String toAbsoluteUrl(String url) { return url; }
    public String stripUrlPrefix(String url) { return url; }
    public long findPagePosition(String pages, int index) { return -1; }
    public Positon parsePosition(String param) { return null; }
    public boolean supportsTts() { return false; }
    public boolean supportsSearch() { return false; }
    public boolean isSingleChapter() { return false; }
    public void refreshLayout() { }
    public void releaseLayout() { }
    public void addIdea(LocalIdeaBean idea) { }
    public void updateIdea(LocalIdeaBean idea, String username) { }
    public void changeHighlightColor(BookHighLight highlight, int color) { }
}
