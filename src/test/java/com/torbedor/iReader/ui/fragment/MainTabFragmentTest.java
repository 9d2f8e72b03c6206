/*
 * Drives the main tab bar of the bookshelf activity against a ReplacementServer. It covers tapping
 * tabs, re-tapping the selected one, the channel message, recreation, and which tab a launch lands
 * on for returning, logged-in and offline users. bar is the root fragment's view, and page is its
 * visible child that is not a tab item, so each check reads the page now on screen. Tab 0 holds
 * the shelf with its DigestLayout; the other tabs hold a WebView whose URL names the tab's page on
 * the server. The landing tests set TabTracker and saved preferences before launch to choose their
 * case.
 */
package com.torbedor.iReader.ui.fragment;

import static com.torbedor.iReader.AppStartTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.TabTracker;
import com.torbedor.iReader.bookLibrary.model.BookLibraryConfig;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.MainTabItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MainTabFragmentTest {
    private ReplacementServer server;
    /**
     * Set by launch; recreate and the landing tests drive it through the lifecycle.
     */
    private ActivityController<ActivityBookShelf> controller;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
        Field last = Util.class.getDeclaredField("sLastClickTime"); // the clock starts anew in each test
        last.setAccessible(true);
        last.set(null, 0L);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityBookShelf launch() throws Exception {
        controller = Robolectric.buildActivity(ActivityBookShelf.class).setup();
        settle();
        return controller.get();
    }

    /**
     * Twenty rounds of 10 ms real sleep and 150 ms of looper time, 3 s of looper time in all, so
     * page loads and posted tab switches finish before the checks run.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(150, TimeUnit.MILLISECONDS);
        }
    }

    private static NightAnimateMainTabFrameLayout bar(ActivityBookShelf a) {
        return (NightAnimateMainTabFrameLayout) a.getCoverFragmentManager().getRootFragment().getView();
    }

    /**
     * The first visible child of the bar that is not a MainTabItemView is the current tab's page;
     * null if none is visible.
     */
    private static View page(ActivityBookShelf a) {
        for (int i = 0; i < bar(a).getChildCount(); i++) {
            View v = bar(a).getChildAt(i);
            if (!(v instanceof MainTabItemView) && v.getVisibility() == View.VISIBLE) return v;
        }
        return null;
    }

    @Test
    public void tappingEachTabShowsItsPageSelectsItAndTracksIt() throws Exception {
        ActivityBookShelf a = launch();
        // Both arrays are indexed by tab: tab 1 must load the bookstore page and track code 6,
        // while tab 0 has no page name and tracks code 1.
        String[] pages = {null, "bookstore", "listen", "cartoon", "me"};
        int[] codes = {1, 6, 3, 4, 5};
        for (int tab : new int[]{1, 2, 3, 4, 0}) {
            bar(a).getTabAt(tab).performClick();
            settle();
            assertEquals(tab, MainTabConfig.currentTab);
            // Exactly one tab item is selected, the one just tapped.
            for (int i = 0; i < 5; i++) assertEquals(i == tab, bar(a).getTabAt(i).isSelected());
            if (tab == 0) {
                assertNotNull(find(page(a), DigestLayout.class));
            } else { // the tab's page of the server
                String url = shadowOf(find(page(a), WebView.class)).getLastLoadedUrl();
                assertTrue(url.contains("/page/tab?name=" + pages[tab]));
                // The page is fetched directly from the server; its title must equal the activity
                // title, which in turn must equal the tab's bottom text.
                String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
                assertTrue(html.contains("<title>" + a.getTitle() + "</title>"));
            }
            assertEquals(codes[tab], TabTracker.getCurrentTab());
            assertEquals(((MainTabItemView) bar(a).getTabAt(tab)).getBottomText(), a.getTitle());
        }
    }

    @Test
    public void tappingTheSelectedTabReloadsItsPage() throws Exception {
        ActivityBookShelf a = launch();
        bar(a).getTabAt(2).performClick();
        settle();
        WebView web = find(page(a), WebView.class);
        // Re-tapping the selected tab must reload its WebView exactly once.
        int reloads = shadowOf(web).getReloadInvocations();
        bar(a).getTabAt(2).performClick();
        settle();
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void channelMessageOfATabReachesMainTabAndOpensBookstoreChannel() throws Exception {
        ActivityBookShelf a = launch();
        // the main tab's handler is the shelf tab's, which leaves MSG_OPEN_CHANNEL to its parent
        a.getCoverFragmentManager().getRootFragment().getHandler().obtainMessage(BookLibraryFragment.MSG_OPEN_CHANNEL, 2, 0).sendToTarget();
        settle();
        // The message's arg1, 2, is the channel: the bar switches to tab 1, the bookstore, and
        // loads channel=2.
        assertEquals(1, MainTabConfig.currentTab);
        assertTrue(shadowOf(find(page(a), WebView.class)).getLastLoadedUrl().contains("name=bookstore&channel=2"));
    }

    @Test
    public void recreatingTheActivityRestoresTheTab() throws Exception {
        ActivityBookShelf a = launch();
        bar(a).getTabAt(3).performClick();
        settle();
        // Recreation must restore tab 3 and its selected state.
        controller.recreate();
        settle();
        assertEquals(3, MainTabConfig.currentTab);
        assertTrue(bar(controller.get()).getTabAt(3).isSelected());
    }

    @Test
    public void returningMeUserLandsOnBookstoreOnlyAfterLaunchInterval() throws Exception {
        // Tracker code 5 belongs to tab 4 in the mapping above. Saved 10 minutes ago, the launch
        // stays on tab 4; saved 2 hours ago, it lands on tab 1, so the launch interval lies
        // between those two.
        TabTracker.setCurrentTab(5);
        SPHelperTemp.getInstance().setLong("sp_home_key", System.currentTimeMillis() - 600000L);
        launch();
        assertEquals(4, MainTabConfig.currentTab);
        controller.pause().stop().destroy();
        SPHelperTemp.getInstance().setLong("sp_home_key", System.currentTimeMillis() - 7200000L);
        launch();
        assertEquals(1, MainTabConfig.currentTab);
    }

    @Test
    public void loggedInUserGoesToDefaultTabOnceADay() throws Exception {
        Account.getInstance().setUserName("reader1");
        // A logged-in user with default tab 2 lands there on the first launch while the tracker
        // reads 6; a second launch on the same day lands on tab 1 instead.
        SPHelper.getInstance().setInt(BookLibraryConfig.KEY_DEFAULT_TAB, 2);
        launch();
        assertEquals(2, MainTabConfig.currentTab);
        assertEquals(6, TabTracker.getCurrentTab());
        controller.pause().stop().destroy();
        launch();
        assertEquals(1, MainTabConfig.currentTab); // same day: the tracked bookstore
    }

    @Test
    public void offlineLaunchStaysOnShelf() throws Exception {
        // Even with code 6 tracked and a user logged in, no active network keeps the launch on tab
        // 0.
        TabTracker.setCurrentTab(6);
        Account.getInstance().setUserName("reader1");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        launch();
        assertEquals(0, MainTabConfig.currentTab);
    }
}
