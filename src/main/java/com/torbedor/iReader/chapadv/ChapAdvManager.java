/*
 * Tracks chapter-end ads for one book. parseChapterHtml reads the chapter number from rendered
 * HTML and requests that chapter and the next, each at most once. Replies are stored by chapter
 * and trigger a redraw when they belong to the chapter being shown. buildPatchItem turns stored
 * data into a patch item for the reader core unless the chapter falls inside the set patch range.
 * While paused, only the latest requested chapter is remembered, and it is asked for on resume.
 */
package com.torbedor.iReader.chapadv;

import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.ui.BookBrowserFragment;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import chappatch.ChapPatchRequest;

/** A store book's chapter-end ads (one-based chapters), asked for chapter by chapter; none while paused. */
public class ChapAdvManager {
    private static final Pattern CHAPTER = Pattern.compile("data-chapter=\"(\\d+)\"");
    private final String bookId;
    private final Map<Integer, ChapAdvData> data = new ConcurrentHashMap<>();
    /**
     * Chapters already asked for, so repeated parses of the same HTML send no duplicate requests;
     * a failed or non-object reply is not retried.
     */
    private final Set<Integer> requested = ConcurrentHashMap.newKeySet();
    private core core;
    private volatile boolean paused;
    /**
     * Holds only the last chapter asked for while paused; 0 means none.
     */
    private volatile int pending;
    /**
     * Together with patchEnd, a zero-based range of chapters that get no ad; at -1 to -1, no
     * one-based chapter is excluded.
     */
    private int patchStart = -1;
    private int patchEnd = -1;

    public ChapAdvManager(String bookId) {
        this.bookId = bookId;
    }

    /**
     * Clears the ads, the requested set and the paused request; the paused flag, the core and the
     * patch range are kept.
     */
    public void reset() {
        data.clear();
        requested.clear();
        pending = 0;
    }

    public void setCore(core core) {
        this.core = core;
    }

    public void requestChapter(final int chapter) {
        if (paused) {
            // Not added to requested, so this chapter can still be asked for later.
            pending = chapter;
            return;
        }
        requested.add(chapter);
        ChapPatchRequest.get(URL.URL_READING_CHAP_ADV + bookId + "&chapter=" + chapter, body -> {
            if (!(body instanceof JSONObject)) return;
            data.put(chapter, ((JSONObject) body).toJavaObject(ChapAdvData.class));
            // Only a reply for chapter core.getCurrentChapter() + 1 forces a redraw; other replies
            // stay stored until their chapter is built.
            if (core != null && core.getCurrentChapter() + 1 == chapter) BookBrowserFragment.refreshShowing();
        });
    }

    public ChapAdvData getChapterData(int chapter) {
        return data.get(chapter);
    }

    public void setPatchInfo(int patchStart, int patchEnd) {
        this.patchStart = patchStart;
        this.patchEnd = patchEnd;
    }

    public JNIChapterPatchItem buildPatchItem(ChapAdvData d) {
        // One-based chapters are compared against the zero-based patch range: with patchStart 3
        // and patchEnd 5, chapters 4 to 6 get no item.
        if (d == null || (d.chapter - 1 >= patchStart && d.chapter - 1 <= patchEnd)) return null;
        // Without a core, the ad uses the fixed color 0xFF333333.
        int color = core == null ? 0xFF333333 : core.getRenderConfig().getFontColor();
        return new JNIChapterPatchItem(String.valueOf(d.chapter), "chap_adv", d.toHtml(color).getBytes(StandardCharsets.UTF_8));
    }

    public void parseChapterHtml(String html) {
        Matcher m = CHAPTER.matcher(html);
        if (m.find()) {
            // Only the first data-chapter attribute counts; with data-chapter="7", chapters 7 and
            // 8 are requested unless already asked for.
            int shown = Integer.parseInt(m.group(1));
            for (int c = shown; c <= shown + 1; c++) {
                if (!requested.contains(c)) requestChapter(c);
            }
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        int c = pending;
        pending = 0;
        // Only a positive pending chapter is requested.
        if (c > 0) requestChapter(c);
    }
}
