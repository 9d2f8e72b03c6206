/*
 * Plays reward videos through RewardVideoManager2 in a plain Activity, with the ReplacementServer
 * granting rewards and counting daily views. setUp waits on the plugin group
 * group_id_ttad_sdk_init, clears both managers' singletons by reflection and idles 1.5 s for
 * start-up work. Players are found and closed through views whose text or content description
 * holds "close", "bar" or "GDT ad". idle moves the looper clock so playback time passes with no
 * real waiting, and waitFor covers replies that arrive on other threads.
 */
package com.torbedor.iReader.business.rewardVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.torbedor.iReader.app.ui.PluginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adconfig.AdPositionConfig;
import server.ReplacementServer;

/** Reward videos through RewardVideoManager2, played by the TT SDK and GDT stand-ins, rewarded by the server. */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {
    private ReplacementServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
        PluginManager.getInstance().waiting("group_id_ttad_sdk_init");
        // Fresh manager singletons per test: no preloaded ad, no last call.
        for (String[] f : new String[][]{{"RewardVideoManager2", "instance"}, {"RewardVideoManager3", "sInstance"}}) {
            // Names are looked up in this test's own package, so renaming either class or field
            // makes setUp throw.
            Field field = Class.forName(getClass().getPackage().getName() + "." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        idle(1500);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void completedVideoIsRewardedByTheServer() {
        final List<RewardBean> beans = new ArrayList<>();
        // The callback stores the bean on success and null on failure, so a failed show makes
        // beans.get(0).body throw.
        RewardVideoManager2.getInstance().showAd(activity, "video_bookshelf", (ok, bean) -> beans.add(ok ? bean : null));
        idle(500);
        assertEquals(1, views("close").size());
        // Sixteen seconds of looper time plays the video out; the server's reward answer then
        // comes back asynchronously.
        idle(16000);
        waitFor(() -> !beans.isEmpty());
        assertTrue(beans.get(0).body.isSendGift);
        // Two views are left after one of the shelf position's three daily views.
        assertEquals(2, beans.get(0).body.remainViewCount);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("奖励已到账"));
        views("close").get(0).performClick();
        assertEquals(0, views("close").size());
    }

    @Test
    public void rotatingPositionTakesTheNextSourceAndNoVideoFallsThrough() {
        // The app's start preloads a TT ad for the shelf's position; a show from that cache rotates like a fresh load.
        RewardVideoManager3.getInstance().loadAd(AdPositionConfig.getConfig(RewardVideoManager2.TT_REWARD_SOURCE).getCodeId("video_bookshelf"));
        idle(1500);
        List<String> played = new ArrayList<>();
        // Four plays in a row must alternate between sources, e.g. TT, GDT, TT, GDT, because
        // neighbours may not match.
        for (int i = 0; i < 4; i++) played.add(play("video_bookshelf"));
        for (int i = 1; i < 4; i++) assertNotEquals(played.toString(), played.get(i - 1), played.get(i));
        // GDT has no code id for local-book chapter ends: it reports no video, TT plays instead.
        assertEquals("TT", play("LOCALBOOK_CHAPTEREND"));
    }

    @Test
    public void usedUpDailyViewsShowTheServersMessageInADialog() {
        final List<Boolean> results = new ArrayList<>();
        for (int i = 1; i <= 4; i++) { // the bookshelf position has 3 views a day
            final int n = i;
            RewardVideoManager2.getInstance().showAd(activity, "video_bookshelf", (ok, bean) -> results.add(ok));
            // 16.5 s plays each video out; the fourth show reports false, and the server's used-up
            // message appears in a dialog.
            idle(16500);
            waitFor(() -> results.size() == n);
            views("close").get(0).performClick();
            idle(1000);
        }
        assertEquals(Arrays.asList(true, true, true, false), results);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("次数已用完"));
    }

    @Test
    public void twoCallsWithinASecondStartOneVideo() {
        RewardVideoManager2.getInstance().showAd(activity, "video_book", null);
        idle(500);
        // The second call comes 500 ms after the first, inside one second, so only one player may
        // open.
        RewardVideoManager2.getInstance().showAd(activity, "video_book", null);
        idle(1000);
        assertEquals(1, views("close").size());
    }

    @Test
    public void downloadFromTheVideosBarReachesTheDownloadHandlers() {
        final List<Boolean> results = new ArrayList<>();
        RewardVideoManager2.getInstance().showAd(activity, "video_book", (ok, bean) -> results.add(ok));
        idle(16500);
        waitFor(() -> !results.isEmpty());
        View bar = views("bar").get(0);
        bar.performClick(); // starts the advertised app's download
        // Each toast is checked after 100 ms of looper time so the download handler has posted it.
        idle(100);
        assertTrue(ShadowToast.showedToast("下载中，点击下载区域暂停"));
        bar.performClick(); // pauses it
        idle(100);
        assertTrue(ShadowToast.showedToast("下载暂停，点击下载区域继续"));
    }

    /** Shows a video for the position, closes it; which source played it. */
    private String play(String position) {
        RewardVideoManager2.getInstance().showAd(activity, position, null);
        idle(1000);
        String source = views("GDT ad").isEmpty() ? "TT" : "GDT";
        views("close").get(0).performClick();
        idle(1000);
        return source;
    }

    private List<View> views(String text) {
        ArrayList<View> out = new ArrayList<>();
        // findViewsWithText matches case-insensitively on contained text, here on both text and
        // content description.
        activity.getWindow().getDecorView().findViewsWithText(out, text,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        return out;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Unlike idle, this runs only due tasks without moving the clock. It sleeps 20 ms of real time
     * between tries, up to 250 times (about 5 s).
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
