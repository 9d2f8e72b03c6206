/*
 * Plain data holder with no logic; mPositon keeps the position as a string beside mPercent.
 */
package com.torbedor.iReader.read.Book;

/** A bookmark: book row id, position and when it was set. */
public class BookMark {
    public long mBookID;
    public String mPositon;
    public float mPercent;
    public String mSummary;
    public long mDate;
}
