/*
 * Starts the bookshelf activity against a ReplacementServer on its default port and checks the
 * sign header (DigestLayout) it shows: the sign button and rotating tips, the reward video tip,
 * the calendar and digests, the login-then-sign flow, the offline text and the recommended book.
 * Each test starts the server in setUp, finds the header in the started activity's view tree, then
 * polls with waitFor. waitFor alternates real sleeps, which let the app's network threads run,
 * with main-looper idling, which runs their posted UI work. Expected values are often read from
 * the server itself through body, so the assertions follow whatever the server answers.
 */
package com.torbedor.iReader.sign;

import static com.torbedor.iReader.AppStartTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.ui.PluginManager;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.WebPageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.ReplacementServer;

/** The shelf header from the app's start, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ShelfHeaderTest {
    /**
     * Started before each test and stopped after it; the offline test stops it and starts a new
     * instance on the same port.
     */
    private ReplacementServer server;
    /**
     * Null until startApp runs, which is why tearDown checks it before driving the activity
     * through the rest of its lifecycle.
     */
    private ActivityController<ActivityBookShelf> controller;
    private ActivityBookShelf activity;
    private DigestLayout header;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy(); // the shelf tab stops SignController
        if (server != null) server.stop();
    }

    /**
     * Builds the activity and sets it up to resumed, then takes the first DigestLayout in its
     * decor view; every test calls this before touching header.
     */
    private void startApp() {
        controller = Robolectric.buildActivity(ActivityBookShelf.class).setup();
        activity = controller.get();
        header = find(activity.getWindow().getDecorView(), DigestLayout.class);
    }

    /**
     * Polls up to 200 times. Each round sleeps 20 ms of real time so background request threads
     * can run, then advances the main looper 50 ms so their posted results reach the views, about
     * 4 s real and 10 s of looper time in all. The final assert turns a timeout into a test
     * failure.
     */
    public static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads the whole response as one token: the \A delimiter matches only at the start of input,
     * so next() returns everything that follows.
     */
    static String get(String url) throws Exception {
        return new Scanner(new java.net.URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * Fetches a server path and returns its body object, so tests compare the UI with the same
     * data the app received.
     */
    private static JSONObject body(String path) throws Exception {
        return JSON.parseObject(get("http://127.0.0.1:" + ReplacementServer.DEFAULT_PORT + path)).getJSONObject("body");
    }

    /**
     * Text of a view inside the header by id; the cast fails if that id is not a TextView.
     */
    private String text(int id) {
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    @Test
    public void signBarShowsTheServersButtonTextAndRotatesItsTips() throws Exception {
        startApp();
        // The server's button text appearing marks the sign data as loaded; the first tip is shown
        // by then.
        waitFor(() -> "签到领福利".equals(text(R.id.sign_view)));
        assertEquals("连续签到7天送书券", text(R.id.sign_tip));
        // Advancing one AutoScrollTextView interval scrolls to the next tip, the reward one, which
        // must be drawn in the highlight colour.
        shadowOf(Looper.getMainLooper()).idleFor(AutoScrollTextView.INTERVAL, TimeUnit.MILLISECONDS);
        assertEquals("看视频领金币", text(R.id.sign_tip));
        int highlight = activity.getResources().getColor(R.color.barcode_light_on_color);
        assertEquals(highlight, ((TextView) header.findViewById(R.id.sign_tip)).getCurrentTextColor());
    }

    @Test
    public void rewardTipPlaysTheShelfVideoAndCountsItselfDown() throws Exception {
        startApp();
        // Blocks until the ad SDK plugin group is ready, since the reward tip plays its video
        // through it.
        PluginManager.getInstance().waiting("group_id_ttad_sdk_init");
        waitFor(() -> "签到领福利".equals(text(R.id.sign_view)));
        shadowOf(Looper.getMainLooper()).idleFor(AutoScrollTextView.INTERVAL, TimeUnit.MILLISECONDS);
        header.findViewById(R.id.sign_tip).performClick(); // "看视频领金币": type 1001, count 3
        // Up to 30 rounds, each moving the looper 1 s, give the video time to finish; the saved
        // tip list then shows the count dropped from 3 to 2.
        for (int i = 0; i < 30 && !SPHelper.getInstance().getString("KEY_SIGN_TIP", "").contains("\"count\":2"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); // the stand-in video plays 15 s
        }
        assertTrue(SPHelper.getInstance().getString("KEY_SIGN_TIP", "").contains("\"count\":2"));
        // With the saved tips cleared, any count seen after the resume can only come from the
        // refetched server data.
        SPHelper.getInstance().setString("KEY_SIGN_TIP", "");
        controller.pause().resume(); // the shelf comes back: its sign data from the server again
        waitFor(() -> SPHelper.getInstance().getString("KEY_SIGN_TIP", "").contains("\"type\":1001"));
        assertTrue(SPHelper.getInstance().getString("KEY_SIGN_TIP", "").contains("\"count\":2"));
    }

    @Test
    public void calendarFirstThenTheNextDigestEachTimeTheShelfTabComesBack() throws Exception {
        startApp();
        // The calendar is read from the server first so its title, type and day can be compared
        // with what the header draws.
        JSONObject cal = body("/sign/calendar");
        waitFor(() -> header.isCalendarType());
        assertTrue(text(R.id.digest_text).startsWith(cal.getString("title") + ": "));
        // Type 宜 selects the first background colour; every other type selects the second.
        int colour = "宜".equals(cal.getString("type")) ? 0xfff9d4d2 : 0xffd7e7f9;
        assertEquals(colour, ((ColorDrawable) header.getCalendarLayout().getBackground()).getColor());
        // The day is two characters, each mapped to a digit icon: for day "07", iv_first_num must
        // show the icon for "0" and iv_sec_num the icon for "7".
        String day = cal.getString("day");
        for (int i = 0; i < 2; i++) {
            ImageView digit = header.findViewById(i == 0 ? R.id.iv_first_num : R.id.iv_sec_num);
            assertEquals((int) DigestLayout.CALENDAR_NUM_ICONS.get(day.substring(i, i + 1)), shadowOf(digit.getDrawable()).getCreatedFromResId());
        }
        MainTabFragment main = (MainTabFragment) activity.getCoverFragmentManager().getRootFragment();
        // Leaving the shelf tab and coming back advances the digest: the first return shows list
        // entry 0 and the second shows entry 1, each with the arrow visible.
        for (int i = 0; i < 2; i++) {
            main.showTab(1);
            main.showTab(0);
            assertEquals(body("/sign/digest").getJSONArray("list").getJSONObject(i).getString("digest"), text(R.id.digest_text));
            ImageView arrow = header.findViewById(R.id.right_go);
            assertTrue(arrow.isShown() && arrow.getDrawable() != null);
        }
    }

    @Test
    public void signButtonLogsInOpensTheSignPageAndThenShowsTheDaySigned() throws Exception {
        startApp();
        waitFor(() -> "签到领福利".equals(text(R.id.sign_view)));
        // Tapping the sign area with no user logged in starts LoginActivity for a result instead
        // of opening the sign page.
        header.getSignLayout().performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        controller.pause(); // Android's order: the login screen starts over the shelf, finishes, the shelf restarts
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, login.intent).setup();
        controller.stop();
        // The first EditText and Button on the login screen take the user name and submit it; the
        // resulting code is then handed back to the shelf.
        find(loginScreen.get().getWindow().getDecorView(), android.widget.EditText.class).setText("reader1");
        find(loginScreen.get().getWindow().getDecorView(), android.widget.Button.class).performClick();
        loginScreen.pause();
        controller.restart();
        shadowOf(activity).receiveResult(login.intent, shadowOf(loginScreen.get()).getResultCode(), null);
        controller.resume();
        loginScreen.stop().destroy();
        // After login, the sign page opens as the top cover fragment with the user in its URL.
        WebPageFragment page = (WebPageFragment) activity.getCoverFragmentManager().getTopFragment();
        String url = shadowOf(page.getWebView()).getLastLoadedUrl();
        assertTrue(url, url.contains("/sign/page?") && url.contains("usr=reader1"));
        assertTrue(get(url).contains("签到成功")); // what the WebView would fetch (Robolectric's loads nothing)

        // Back closes the sign page, and the header then shows one signed day.
        activity.onBackPressed();
        waitFor(() -> "已签到1天".equals(text(R.id.sign_view)));
    }

    @Test
    public void withoutNetworkTheHeaderSaysSoUntilTheNetworkIsBack() throws Exception {
        server.stop();
        // HttpChannel keeps server answers in a static sCache map, reached here through
        // reflection.
        java.lang.reflect.Field cache = com.torbedor.net.HttpChannel.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear(); // a first start: no answer kept from the tests before
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored once the server is back.
        NetworkInfo online = cm.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(cm);
        connectivity.setActiveNetworkInfo(null);
        startApp();
        String offline = app.getString(R.string.book_shelf_digest_no_network);
        // With no active network, the no-network text is shown right at start, before any request
        // has failed.
        assertEquals(offline, text(R.id.digest_text));
        // About 0.8 s of real time and 2 s of looper time let the failing requests finish.
        for (int i = 0; i < 40; i++, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        assertEquals(offline, text(R.id.digest_text)); // still so once the requests failed

        // Restarting the server on the same port, restoring the network and broadcasting the
        // change lets the header reload until it reaches the calendar.
        server = ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
        connectivity.setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // as the system does
        waitFor(() -> header.isCalendarType());
        assertTrue(text(R.id.digest_text).startsWith(body("/sign/calendar").getString("title") + ": "));
    }

    @Test
    public void recommendedBookShowsCoverTitleDescriptionAndItsReadButtonOpensIt() throws Exception {
        SPHelperTemp sp = SPHelperTemp.getInstance();
        // A recommended book with id 3001 and a name, saved an hour ago; the header shows that
        // name and fetches the description for that id.
        sp.setInt("sp_rec_book_id", 3001);
        sp.setString("sp_rec_book_name", "山海行记");
        sp.setLong("sp_rec_book_time", System.currentTimeMillis() - 3600000);
        startApp();
        String desc = body("/sign/recbook?bookId=3001").getString("des");
        waitFor(() -> desc.equals(text(R.id.tv_rec_book_desc)));
        assertEquals("山海行记", text(R.id.tv_rec_book_title));
        waitFor(() -> ((ImageView) header.getRecBookCover()).getDrawable() != null);

        // The read button opens the book, seen as a BookBrowserFragment on top of the cover stack.
        header.getRecBookRead().performClick();
        waitFor(() -> activity.getCoverFragmentManager().getTopFragment() instanceof BookBrowserFragment);
    }
}
