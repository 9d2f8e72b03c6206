/*
 * Owns the app's single SQLite database, with three tables, and serialises every access through
 * synchronized methods on one shared instance. Books are written from BookItem field by field and
 * read back the same way. Shelf order only ever gets smaller, because inserting or pushing a book
 * gives it one less than the current minimum. Bookmarks are unique per book row and position, and
 * sign data is one JSON row per user and day, replaced on rewrite. onUpgrade does nothing, so the
 * schema stays as onCreate made it.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.sign.SignUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database: shelf books (ordered by shelf_order, smallest first), bookmarks per book
 * row, and the sign data per (user, day) stored as JSON.
 */
public class DBAdapter extends SQLiteOpenHelper {
    private static final String DB_NAME = "ireader.db";
    private static final int DB_VERSION = 1;
    private static final String T_BOOK = "books";
    private static final String T_MARK = "bookmarks";
    private static final String T_SIGN = "sign_data";
    /**
     * Created lazily by getInstance on the application context.
     */
    private static DBAdapter sInstance;

    private DBAdapter() {
        super(APP.getAppContext(), DB_NAME, null, DB_VERSION);
    }

    public static synchronized DBAdapter getInstance() {
        if (sInstance == null) sInstance = new DBAdapter();
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + T_BOOK + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, type INTEGER,"
                + " name TEXT, file TEXT, charset TEXT, cover_path TEXT, read_position TEXT, read_offset_x REAL,"
                + " read_offset_y REAL, read_time INTEGER, last_page_title TEXT, read_zoom INTEGER, shelf_order INTEGER)");
        // UNIQUE(book_id, position) is what makes insertBookMark return -1 for a position that is
        // already marked.
        db.execSQL("CREATE TABLE " + T_MARK + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, position TEXT,"
                + " percent REAL, summary TEXT, date INTEGER, UNIQUE(book_id, position))");
        // The composite key lets insertSignData's CONFLICT_REPLACE overwrite the row for the same
        // user and day.
        db.execSQL("CREATE TABLE " + T_SIGN + " (user TEXT NOT NULL, day TEXT NOT NULL, data TEXT, PRIMARY KEY(user, day))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- books ----

    private static ContentValues bookValues(BookItem b) {
        // _id and shelf_order are left out, so updateBook never moves a book and insertBook sets
        // the order on its own.
        ContentValues v = new ContentValues();
        v.put("book_id", b.mBookID);
        v.put("type", b.mType);
        v.put("name", b.mName);
        v.put("file", b.mFile);
        v.put("charset", b.mCharset);
        v.put("cover_path", b.mCoverPath);
        v.put("read_position", b.mReadPosition);
        v.put("read_offset_x", b.mReadOffsetX);
        v.put("read_offset_y", b.mReadOffsetY);
        v.put("read_time", b.mReadTime);
        v.put("last_page_title", b.mLastPageTitle);
        v.put("read_zoom", b.mReadZoom);
        return v;
    }

    private long firstOrder(SQLiteDatabase db) {
        try (Cursor c = db.rawQuery("SELECT MIN(shelf_order) FROM " + T_BOOK, null)) {
            // Example: orders 3, 5 and 9 give 2; an empty table, where MIN is NULL, gives 0. Each
            // new front book goes one below the minimum, so orders can become negative.
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) - 1 : 0;
        }
    }

    /** Inserts the book at the front of the shelf; sets and returns its row id (-1 on failure). */
    public synchronized long insertBook(BookItem book) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = bookValues(book);
        // The order is computed and the row inserted within one synchronized call, so two inserts
        // cannot get the same order.
        long order = firstOrder(db);
        v.put("shelf_order", order);
        long id = db.insert(T_BOOK, null, v);
        // On failure the item keeps its old mID and shelf order.
        if (id != -1) {
            book.mID = id;
            book.mShelfOrder = order;
        }
        return id;
    }

    /** Writes the book's fields to its row (book.mID); the shelf order stays. */
    public synchronized void updateBook(BookItem book) {
        // A book whose mID is -1 matches no row, so nothing is written.
        getWritableDatabase().update(T_BOOK, bookValues(book), "_id=?", new String[]{String.valueOf(book.mID)});
    }

    /** Moves the book with row id id to the front of the shelf. */
    public synchronized void pushBookToFirstOrder(long id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        // A book that is already first still moves one lower, which keeps it first.
        v.put("shelf_order", firstOrder(db));
        db.update(T_BOOK, v, "_id=?", new String[]{String.valueOf(id)});
    }

    /** Whether a book with this store book id is on the shelf (0, a local book's id, never matches). */
    public synchronized boolean queryBookIDIsExist(int bookId) {
        // Checked first because every local book stores 0, so they would all match each other.
        if (bookId == 0) return false;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + T_BOOK + " WHERE book_id=? LIMIT 1",
                new String[]{String.valueOf(bookId)})) {
            return c.moveToFirst();
        }
    }

    /** All shelf books in shelf order. */
    public synchronized List<BookItem> queryALLBook() {
        List<BookItem> list = new ArrayList<>();
        // _id breaks ties between equal orders, the oldest row first.
        try (Cursor c = getReadableDatabase().query(T_BOOK, null, null, null, null, null, "shelf_order, _id")) {
            while (c.moveToNext()) list.add(readBook(c));
        }
        return list;
    }

    /** The shelf book of this file, or null. */
    public synchronized BookItem queryBook(String file) {
        // If several rows share the file, the oldest by _id is returned.
        try (Cursor c = getReadableDatabase().query(T_BOOK, null, "file=?", new String[]{file}, null, null, "_id")) {
            return c.moveToFirst() ? readBook(c) : null;
        }
    }

    private static BookItem readBook(Cursor c) {
        BookItem b = new BookItem();
        b.mID = c.getLong(c.getColumnIndexOrThrow("_id"));
        b.mBookID = c.getInt(c.getColumnIndexOrThrow("book_id"));
        b.mType = c.getInt(c.getColumnIndexOrThrow("type"));
        b.mName = c.getString(c.getColumnIndexOrThrow("name"));
        b.mFile = c.getString(c.getColumnIndexOrThrow("file"));
        b.mCharset = c.getString(c.getColumnIndexOrThrow("charset"));
        b.mCoverPath = c.getString(c.getColumnIndexOrThrow("cover_path"));
        b.mReadPosition = c.getString(c.getColumnIndexOrThrow("read_position"));
        b.mReadOffsetX = c.getFloat(c.getColumnIndexOrThrow("read_offset_x"));
        b.mReadOffsetY = c.getFloat(c.getColumnIndexOrThrow("read_offset_y"));
        b.mReadTime = c.getLong(c.getColumnIndexOrThrow("read_time"));
        b.mLastPageTitle = c.getString(c.getColumnIndexOrThrow("last_page_title"));
        b.mReadZoom = c.getInt(c.getColumnIndexOrThrow("read_zoom"));
        b.mShelfOrder = c.getLong(c.getColumnIndexOrThrow("shelf_order"));
        return b;
    }

    // ---- bookmarks (mBookID = book row id) ----

    /** Row id of the new bookmark; -1 when it can't be added (e.g. that position is marked already). */
    public synchronized long insertBookMark(BookMark mark) {
        ContentValues v = new ContentValues();
        v.put("book_id", mark.mBookID);
        v.put("position", mark.mPositon);
        v.put("percent", mark.mPercent);
        v.put("summary", mark.mSummary);
        v.put("date", mark.mDate);
        // CONFLICT_IGNORE turns the unique-constraint clash into a -1 result instead of an
        // exception.
        return getWritableDatabase().insertWithOnConflict(T_MARK, null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public synchronized boolean deleteBookMark(long bookId, String position) {
        // True only if at least one row was removed.
        return getWritableDatabase().delete(T_MARK, "book_id=? AND position=?",
                new String[]{String.valueOf(bookId), position}) > 0;
    }

    public synchronized boolean queryByUniQuecheckBookMarkExsit(long bookId, String position) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + T_MARK + " WHERE book_id=? AND position=? LIMIT 1",
                new String[]{String.valueOf(bookId), position})) {
            return c.moveToFirst();
        }
    }

    // ---- sign data per (user, day) ----

    /** The stored sign data of userId for date, or null. */
    public synchronized SignData querySignData(String userId, String date) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT data FROM " + T_SIGN + " WHERE user=? AND day=?",
                new String[]{userId == null ? "" : userId, date})) {
            return c.moveToFirst() ? JSON.parseObject(c.getString(0), SignData.class) : null;
        }
    }

    /** Stores data under its userId and date; when unset, the current user (SignUtil.getUserId) and today. */
    public synchronized void insertSignData(SignData data) {
        // The fallbacks apply only to the row key; the stored JSON is data as given, so its userId
        // and date may still be null.
        String user = data.userId != null ? data.userId : SignUtil.getUserId();
        ContentValues v = new ContentValues();
        v.put("user", user == null ? "" : user);
        v.put("day", data.date != null ? data.date : SignUtil.getToday());
        v.put("data", JSON.toJSONString(data));
        // REPLACE overwrites the earlier data of that user and day.
        getWritableDatabase().insertWithOnConflict(T_SIGN, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
