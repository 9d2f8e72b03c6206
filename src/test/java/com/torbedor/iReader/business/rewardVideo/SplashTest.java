/*
 * Checks that the splash ad shown when the shelf activity starts carries one view described as
 * skip, and that the splash goes away either on a click or when its time runs out. Each test
 * starts the replacement server and builds the activity. The splash timing is then driven only by
 * advancing Robolectric's paused main looper with idle, so no real time has to pass.
 */
package com.torbedor.iReader.business.rewardVideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

import server.ReplacementServer;

/** The splash ad (TTSplash over the TT SDK stand-in) on the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private ReplacementServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
        activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        // Half a second of looper time lets the splash appear. setUp then requires exactly one
        // skip view, so every test starts from a splash that is showing.
        idle(500);
        assertEquals(1, skipButtons().size());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void splashGoesOnSkip() {
        skipButtons().get(0).performClick();
        idle(0);
        assertEquals(0, skipButtons().size());
    }

    @Test
    public void splashGoesWhenItsTimeIsOver() {
        // Together with the 500 ms idled in setUp, the splash is still up at 4500 ms and gone by
        // 5500 ms, which bounds its timeout between those two values.
        idle(4000);
        assertEquals(1, skipButtons().size());
        idle(1000);
        assertEquals(0, skipButtons().size());
    }

    private ArrayList<View> skipButtons() {
        ArrayList<View> out = new ArrayList<>();
        // With only this flag, the match is a case-insensitive substring search of content
        // descriptions, not of visible text.
        activity.getWindow().getDecorView().findViewsWithText(out, "skip", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
