/*
 * Drives the switch between normal and free mode from start to finish against the replacement
 * server. It covers the popup that offers free mode, the switching animation fragment, the main
 * tab bar going from five tabs to four and back, and a switch made only on the server that a later
 * start must follow. FreeModeManager is a singleton that both the UI and the tests read and
 * change. The free_mode preference carries the mode from one start to the next.
 */
package com.torbedor.iReader.free;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;

import com.alibaba.fastjson.JSON;
import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.ui.fragment.SwitchFreeModeAnimFragment;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ReplacementServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FreeModeTest {
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Bounded poll: up to 500 rounds of draining the main looper and sleeping 20 ms. It returns
     * without failing on timeout, so the following assertion reports the problem.
     */
    static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first search for the first tab bar in the view tree, returning null when none exists.
     * A view that is not a ViewGroup ends the loop at once through the instanceof check.
     */
    static NightAnimateMainTabFrameLayout bar(View v) {
        if (v instanceof NightAnimateMainTabFrameLayout) return (NightAnimateMainTabFrameLayout) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            NightAnimateMainTabFrameLayout found = bar(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void popupOpenSwitchesToFourFreeTabsAfterFiveSecondsAndLeavingBringsBackFive() throws Exception {
        final ActivityController<ActivityBookShelf> c = Robolectric.buildActivity(ActivityBookShelf.class).setup();
        final FreeModeManager manager = FreeModeManager.getInstance();
        waitUntil(() -> manager.getModeInfo() != null);
        c.pause().resume();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.one_bt_open).performClick();
        // The open button adds a fragment. Waiting for it is needed before checking its type.
        waitUntil(() -> !c.get().getSupportFragmentManager().getFragments().isEmpty());
        assertTrue(c.get().getSupportFragmentManager().getFragments().get(0) instanceof SwitchFreeModeAnimFragment);
        // While the animation runs, the mode has not changed yet and the bar still has five tabs.
        assertFalse(manager.isFreeMode());
        NightAnimateMainTabFrameLayout bar = bar(c.get().getWindow().getDecorView());
        assertEquals(5, bar.getTabCount());
        Intent tick = new Intent(Intent.ACTION_TIME_TICK); // the shelf tab's sign header listens
        // The time-tick receiver exists while the old shelf header lives, so its absence after the
        // switch shows that the shelf was torn down.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(tick));

        // Five seconds of looper time runs the switching animation to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(manager.isFreeMode());
        assertEquals(4, bar.getTabCount());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(tick)); // the old shelf is gone
        // After the switch the current tab index is 1, and the animation fragment has been
        // removed.
        assertEquals(1, MainTabConfig.currentTab);
        assertTrue(c.get().getSupportFragmentManager().getFragments().isEmpty());

        // Mode 0 asks the server to leave free mode. runOnUiThread keeps switchMode on the main
        // thread, whichever thread the callback runs on.
        manager.requestSwitchMode(0, new FreeModeRequest.FreeModeCallback() {
            @Override
            public void onSuccess(final FreeModeInfo info) {
                c.get().runOnUiThread(() -> manager.switchMode(info));
            }

            @Override
            public void onFail(String errorMsg) {
                fail(errorMsg);
            }
        });
        waitUntil(() -> !manager.isFreeMode());
        assertEquals(5, bar.getTabCount());
    }

    @Test
    public void detailPageLinkLeavesFreeModeOnTheServerAndTheNextStartRebuildsFiveTabs() throws Exception {
        SPHelper.getInstance().setInt("free_mode", FreeModeManager.MODE_FREE); // an earlier run left free mode on
        // Puts the server itself in free mode and reads detailUrl from the body object of its JSON
        // answer.
        String detail = JSON.parseObject(IOUtils.toString(new java.net.URL(URL.appendURLParam(URL.URL_FREE_MODE_SWITCH + FreeModeManager.MODE_FREE)), "UTF-8"))
                .getJSONObject("body").getString("detailUrl");
        java.net.URL page = new java.net.URL(URL.appendURLParam(detail)); // what the popup's for_detail opens
        // Finds the page's link back to mode 0. Group 1 is the relative path together with its
        // query.
        Matcher link = Pattern.compile("href=\"(/free/switch\\?mode=0[^\"]*)\"").matcher(IOUtils.toString(page, "UTF-8"));
        assertTrue(link.find());
        // Escaped ampersands must be turned back into plain ones before following the link,
        // otherwise the query parameters would arrive with amp; in their names.
        IOUtils.toString(new java.net.URL(page, link.group(1).replace("&amp;", "&")), "UTF-8"); // the page's WebView follows it

        ActivityController<ActivityBookShelf> c = Robolectric.buildActivity(ActivityBookShelf.class).setup();
        NightAnimateMainTabFrameLayout bar = bar(c.get().getWindow().getDecorView());
        // The preference said free mode. Ending in normal mode with five tabs shows that the start
        // took the server's answer.
        waitUntil(() -> !FreeModeManager.getInstance().isFreeMode());
        assertEquals(5, bar.getTabCount());
    }
}
