/*
 * Checks RewardVideoManager's chapter-end limits and free time, and RewardChapterPatcher's
 * templates. Time is moved forward by raising NetConfig.serverTimeOffset through later, which
 * tearDown resets to 0. The manager is the shared singleton, and tearDown resets nothing else in
 * it.
 */
package com.torbedor.iReader.business.rewardVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.net.NetConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The limits RewardVideoManager puts on chapter-end reward videos. */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoManagerTest {
    private static final int CHAPTER = RewardVideoManager.TYPE_CHAPTER;
    private final RewardVideoManager manager = RewardVideoManager.getInstance();

    @After
    public void tearDown() {
        NetConfig.serverTimeOffset = 0;
    }

    @Test
    public void remainingViewsChapterRepeatAndBookInterval() {
        manager.setConfig(CHAPTER, "title", "text", 2, 0, 10, 10, 300, 0, 1);
        int book = 7001;
        assertFalse(manager.isLimited(book, 1, CHAPTER));
        manager.markShown(book, 1);
        assertTrue(manager.isLimited(book, 1, CHAPTER)); // once per chapter
        manager.recordWatch(CHAPTER, book);
        assertTrue(manager.isLimited(book, 2, CHAPTER)); // the book waits 300 s
        // The wait is per book: another book id is not limited at the same moment.
        assertFalse(manager.isLimited(book + 1, 2, CHAPTER));
        // 301 s takes the clock just past the 300 s wait.
        later(301_000);
        assertFalse(manager.isLimited(book, 2, CHAPTER));
        manager.setRemainCount(CHAPTER, 0);
        // With no views left, even the other book, unlimited until now, is limited.
        assertTrue(manager.isLimited(book + 1, 2, CHAPTER)); // no views left
    }

    @Test
    public void freeTimeExpiresWithOneToast() {
        // Sixty seconds of free time; later(61_000) moves one second past its end.
        manager.startFreeTime(60);
        assertTrue(manager.isFreeTimeValid());
        later(61_000);
        assertFalse(manager.isFreeTimeValid());
        // idle(0) runs only tasks already due, without moving the looper clock; the second idle
        // shows the expiry toast comes only once.
        idle(0);
        assertEquals("您的免广告时长已结束", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(manager.isFreeTimeValid());
        idle(0);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void freePatchAfterAFeePatchFillsTheFreeTemplate() throws Exception {
        RewardChapterPatcher patcher = new RewardChapterPatcher();
        patcher.setBgColor(0xFF336699);
        patcher.setTextColor(0xFF000000);
        assertFalse(new String(patcher.buildFeePatch(false).html, "UTF-8").contains("background:"));
        // The fee patch has no background rule, while the free patch writes the set colour as
        // lower-case #aarrggbb, so 0xFF336699 becomes #ff336699.
        assertTrue(new String(patcher.buildFreePatch().html, "UTF-8").contains("background:#ff336699"));
    }

    /** Moves the clock of the limits (core.getTimeStamp: local time plus the server's offset) on. */
    private static void later(long millis) {
        NetConfig.serverTimeOffset += millis;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
