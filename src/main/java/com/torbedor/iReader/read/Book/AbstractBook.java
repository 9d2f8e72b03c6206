/*
 * Couples a BaseBook's shelf row to a layout core. open asks the core to open the file, clamps the
 * stored chapter and reports it to the handler. Chapter counts, titles and the current chapter all
 * come from the core, and saving progress writes that chapter back into the row before BaseBook
 * persists it.
 */
package com.torbedor.iReader.read.Book;

import android.os.Message;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.business.rewardVideo.RewardVideoManager;
import com.torbedor.iReader.free.FreeModeManager;

import java.util.ArrayList;

/** A book laid out by the layout core, one chapter at a time; its read position is the chapter index. */
public abstract class AbstractBook extends BaseBook {
    protected core layoutCore = new core();
    protected BookProperty bookProperty;

    protected AbstractBook(String filePath) {
        super(filePath);
    }

    public core getLayoutCore() {
        return layoutCore;
    }

    public int getCurrentChapterIndex() {
        return layoutCore.getCurrentChapter();
    }

    protected int openBook() {
        return layoutCore.openBook(bookItem.mFile, bookItem.mCharset, getBookType()) ? 0 : -1;
    }

    /**
     * Either the server's ad-free privilege or a running reward-video free time is enough.
     */
    public boolean isAdFree() {
        return FreeModeManager.getInstance().hasAdFreePrivilege() || RewardVideoManager.getInstance().isFreeTimeValid();
    }

    @Override
    public int open() {
        notifyState(400);
        if (openBook() < 0) {
            notifyState(402);
            return -1;
        }
        openedBookType = getBookType();
        // Example: stored "12" with 10 chapters gives 9, "-3" gives 0, and a null or non-numeric
        // value stays 0; a book with no chapters also gives 0.
        int chapter = 0;
        try {
            chapter = Math.max(0, Math.min(Integer.parseInt(bookItem.mReadPosition), getPageCount() - 1));
        } catch (NumberFormatException ignored) {
        }
        // arg1 carries the chapter to show.
        sendMessage(Message.obtain(null, 401, chapter, 0));
        return 1;
    }

    @Override
    public int getPageCount() {
        return layoutCore.getChapterCount();
    }

    @Override
    public ArrayList<ChapterItem> getChapterList(boolean fetchChapterContent) {
        ArrayList<ChapterItem> list = new ArrayList<>();
        // Builds a fresh list of indexes and titles on every call.
        for (int i = 0; i < layoutCore.getChapterCount(); i++) list.add(new ChapterItem(i, layoutCore.getChapterTitle(i)));
        return list;
    }

    @Override
    public void saveReadProgress(Object param, float offsetX, float offsetY) {
        int i = layoutCore.getCurrentChapter();
        // Stored as a string, which open parses back.
        bookItem.mReadPosition = String.valueOf(i);
        bookItem.mLastPageTitle = layoutCore.getChapterTitle(i);
        bookItem.mReadOffsetX = offsetX;
        bookItem.mReadOffsetY = offsetY;
        bookItem.setLastDate();
        // The row fields are filled first, so the super call inserts or updates the new values.
        super.saveReadProgress(param, offsetX, offsetY);
    }

    @Override
    public void close() {
        // Closes the core before the handler is dropped.
        layoutCore.close();
        super.close();
    }
}
