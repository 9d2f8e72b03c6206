/*
 * Plain holder for one books-table row, which DBAdapter fills and writes field by field.
 */
package com.torbedor.iReader.DB;

/** One shelf book: a row of the books table (mID is the row id, -1 until inserted). */
public class BookItem {
    public long mID = -1;
    /** Store book id; 0 for a local book. */
    public int mBookID;
    public int mType;
    public String mName;
    public String mFile;
    public String mCharset;
    public String mCoverPath;
    public String mReadPosition;
    public float mReadOffsetX;
    public float mReadOffsetY;
    /**
     * setLastDate sets it to milliseconds since the epoch.
     */
    public long mReadTime;
    public String mLastPageTitle;
    public int mReadZoom;
    /** Position on the shelf; smaller is first. */
    public long mShelfOrder;

    /** Marks the book as read now. */
    public void setLastDate() {
        mReadTime = System.currentTimeMillis();
    }
}
