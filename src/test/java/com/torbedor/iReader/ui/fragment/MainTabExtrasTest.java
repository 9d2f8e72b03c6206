/*
 * Starts the bookshelf activity to check two extras of the main tab bar. The first is the
 * community message tip over the fifth tab: its count label, its five-second timeout and its tap,
 * which opens the message page. The second is the discover-change guide popup, which appears only
 * on the first launch. communityTip seeds the ReplacementServer with messages over real HTTP
 * before the activity starts, then idles the main looper until the count label appears.
 * GuideBlocker is set not to block, so the guide is able to show.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.thirdplatform.push.PushMessageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import guard.GuideBlocker;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MainTabExtrasTest {
    private ReplacementServer server;

    @Before
    public void setUp() {
        GuideBlocker.getInstance().setBlocking(false);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Depth-first search for the first TextView whose text equals text. String.valueOf turns a
     * null text into "null" instead of throwing, and the method returns null when nothing matches.
     */
    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** 120 community replies on the server; the app starts and shows the tip. */
    private View communityTip(ActivityBookShelf[] started) throws Exception {
        // The server is started here rather than in setUp because the guide test runs without it.
        server = ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
        Account.getInstance().setUserName("reader7");
        // Marks the discover guide as already shown so it does not appear in the tip tests.
        SPHelper.getInstance().setBoolean("has_show_discover_change_guide", true);
        // Posts 120 community replies for reader7 as form data; the server must accept each one
        // with 200.
        for (int i = 0; i < 120; i++) {
            HttpURLConnection c = (HttpURLConnection) new java.net.URL(URL.URL_BASE_PHP + "/analytics/msg_send").openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(("usr=reader7&type=community&text=reply" + i).getBytes("UTF-8"));
            }
            assertEquals(200, c.getResponseCode());
        }
        started[0] = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        View root = started[0].getWindow().getDecorView().getRootView();
        // Up to 300 rounds of idling and 20 ms sleeps let the app fetch its messages; a count
        // above 99 is labelled 99+.
        for (int i = 0; i < 300 && findText(root, "99+") == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        TextView count = findText(root, "99+");
        assertNotNull(count);
        // The manager holds 122 community messages; the label's parent is returned as the tip
        // view.
        assertEquals(122, PushMessageManager.getInstance().getMessageCount("community"));
        return (View) count.getParent();
    }

    @Test
    public void communityTipShowsCountOverFifthTabAndHidesAfterFiveSeconds() throws Exception {
        View tip = communityTip(new ActivityBookShelf[1]);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // The tip is still visible after 4 s of looper time and gone once the fifth second passes.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, tip.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, tip.getVisibility());
    }

    @Test
    public void tipTapOpensMessagePageAndClearsCount() throws Exception {
        ActivityBookShelf[] activity = new ActivityBookShelf[1];
        // Tapping the tip and draining the looper opens the message page and resets the community
        // count to zero.
        communityTip(activity).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, PushMessageManager.getInstance().getMessageCount("community"));
        MessageFragment page = (MessageFragment) activity[0].getCoverFragmentManager().getTopFragment();
        String url = shadowOf(page.getWebView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith(URL.URL_MESSAGE_PAGE + "?usr=reader7"));
    }

    @Test
    public void discoverChangeGuideShowsOnce() {
        // First launch: the guide popup shows with its text, and destroying the activity dismisses
        // it.
        org.robolectric.android.controller.ActivityController<ActivityBookShelf> first =
                Robolectric.buildActivity(ActivityBookShelf.class).setup();
        ShadowLooper.idleMainLooper();
        PopupWindow guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(guide.isShowing());
        assertNotNull(findText(guide.getContentView(), " “发现” 频道搬家啦"));
        first.pause().stop().destroy();
        assertFalse(guide.isShowing());

        // Second launch creates no new popup, so the latest popup is still the dismissed first
        // one.
        Robolectric.buildActivity(ActivityBookShelf.class).setup();
        ShadowLooper.idleMainLooper();
        assertSame(guide, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertFalse(guide.isShowing());
    }
}
