/*
 * Opens text books by ACTION_VIEW intent and store books by id in BookBrowserFragment, then
 * inspects the HTML the reader gives its WebView. The checks cover chapter footers: the ad footer,
 * the bbs card, reward and free-mode patches, recommendation cards and store footers. A link is
 * triggered by passing its URL to the WebView client's shouldOverrideUrlLoading, as a tap would.
 * start builds the shelf activity and waits for the first page; reader, page and shownPage look at
 * whichever fragment is on top at the moment. waitFor is shared with ChmBookTest and fails after
 * ten seconds.
 */
package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.chaprec.ChapterRecommendCard.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.business.rewardVideo.RewardVideoManager;
import com.torbedor.iReader.chaprec.ChapterRec.LocalBookRecommendBean;
import com.torbedor.iReader.free.FreeModeInfo;
import com.torbedor.iReader.free.FreeModeManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.fragment.WebPageFragment;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import readmode.ReadBookUtil;
import server.ReplacementServer;

/** Text and store books read through the layout core with their chapter footers. */
@RunWith(RobolectricTestRunner.class)
public class BookBrowserFragmentTest {
    private ReplacementServer server;
    private ActivityBookShelf activity;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
        for (Class<?> c : new Class<?>[]{SPHelper.class, DBAdapter.class}) { // singletons of an earlier test's app
            java.lang.reflect.Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void textBookOpenedByIntentShowsItsChapters() throws Exception {
        BookBrowserFragment r = openByIntent("intent", 3);
        // Chapter 1 carries a link to the next chapter and no ad footer.
        assertTrue(page().contains("第1章 标题1") && page().contains("iReaderJump://1") && !page().contains("ad_footer"));
        click("iReaderJump://2"); // the ad plugin's footer ends every 3rd chapter
        // The last chapter has no next-chapter link.
        assertTrue(page().contains("正文3") && !page().contains("iReaderJump://3") && page().contains("ad_footer"));
        assertEquals(3, r.book.getChapterList(false).size());
    }

    @Test
    public void emptyBookOpenedByIntentFailsAndLeavesNoShelfRow() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "empty.txt");
        // createNewFile leaves a file of zero bytes.
        assertTrue(f.createNewFile());
        Robolectric.buildActivity(ActivityBookShelf.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup();
        waitFor(() -> "无法打开这本书".equals(ShadowToast.getTextOfLatestToast()));
        // The failed open must not leave a book row for the path.
        assertNull(DBAdapter.getInstance().queryBook(f.getPath()));
    }

    @Test
    public void endTextPreferenceEndsEachChapterWithTheBbsCard() throws Exception {
        SPHelper.getInstance().setString("circle_read_chap_end_text", "书友都在聊");
        BookBrowserFragment r = openByIntent("bbs", 2);
        assertTrue(page().contains("书友都在聊") && page().contains(PATH.getCoverDir() + "bookfeed.png"));
        // 2 chapters are under the local reward config's minimum of 10: no reward patch
        waitFor(() -> RewardVideoManager.getInstance().getFrequency(RewardVideoManager.TYPE_LOCAL) == 5);
        r.showChapter(1);
        assertTrue(page().contains("书友都在聊") && !page().contains("iReaderReward://"));
        String bbs = URL.URL_BOOK_BBS + "0&pk=client_com_end";
        click(bbs.replace("http://", "iReaderStore://"));
        assertEquals(bbs, shownPage());
    }

    @Test
    public void localBookGetsTheRewardPatchByFrequencyAndLimits() throws Exception {
        BookBrowserFragment r = openByIntent("reward", 12); // local config: every 5th chapter, books of 10+
        waitFor(() -> page().contains("iReaderReward://video") && page().contains("看一段视频，30分钟免广告阅读"));
        r.showChapter(1);
        assertFalse(page().contains("iReaderReward://"));
        // After markShown(0, 10), chapter 10 gets no patch while chapter 5 still does.
        RewardVideoManager.getInstance().markShown(0, 10);
        r.showChapter(10);
        assertFalse(page().contains("iReaderReward://"));
        r.showChapter(5);
        assertTrue(page().contains("iReaderReward://"));
        // The pure-reading preference hides the patch even on a chapter that showed it before.
        SPHelper.getInstance().setBoolean(ReadBookUtil.KEY_PURE_READING, true);
        r.showChapter(5);
        assertFalse(page().contains("iReaderReward://"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // a preload blocks a show for a second
        click("iReaderReward://video");
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS); // the video plays to its end: ad-free time won
        waitFor(() -> RewardVideoManager.getInstance().isFreeTimeValid());
        RewardVideoManager.getInstance().startFreeTime(-60); // ended for the other tests
    }

    @Test
    public void freeModeStoreBookGetsTheFreePatchUnlessAdFree() throws Exception {
        IOUtils.toString(new java.net.URL(URL.appendURLParam(URL.URL_FREE_MODE_SWITCH + FreeModeManager.MODE_FREE)), "UTF-8"); // the server's mode too
        FreeModeManager.getInstance().setMode(FreeModeManager.MODE_FREE);
        // Store book 3001 is opened without any intent.
        BookBrowserFragment r = start(null, 3001);
        waitFor(() -> page().contains("iReaderReward://video"));
        // Switching to mode 1 with adFree removes the patch from the chapter when it is shown
        // again.
        FreeModeManager.getInstance().switchMode(FreeModeInfo.parse("{\"mode\":1,\"adFree\":true}"));
        r.showChapter(0);
        assertFalse(page().contains("iReaderReward://"));
    }

    @Test
    public void recommendationCardShowsTheServersBooksAndItsLinksAct() throws Exception {
        ConfigMgr.getInstance().getReadConfig().mScreenDirection = 0; // landscape: a book of 4+ tags shows them
        BookBrowserFragment r = openByIntent("rec", 4);
        // The card's server data must have arrived before any chapter is shown.
        waitFor(() -> r.chapterRecommendCard.localRecommend != null);
        r.showChapter(1); // interval 2: chapters 1, 3, ... end with a card, the server's books in turn
        assertTrue(page().contains("山海行记"));
        r.showChapter(3);
        assertTrue(page().contains("长河夜话") && page().contains("iReaderAddShelf://3"));
        click("iReaderAddShelf://3");
        // After its add link is clicked, book 3002 is on the shelf and the card's add link reads
        // -1.
        assertTrue(DBAdapter.getInstance().queryBookIDIsExist(3002) && page().contains("iReaderAddShelf://-1"));
        r.showChapter(1);
        // The tag link's URL contains type_tag. Clicking it opens a tag page that lists the book.
        Matcher tag = Pattern.compile("iReaderChapRec://[^\"]*type_tag[^\"]*").matcher(page());
        assertTrue(tag.find());
        click(tag.group());
        assertTrue(IOUtils.toString(new java.net.URL(shownPage()), "UTF-8").contains("冒险</h3><p>《山海行记》</p>"));
    }

    @Test
    public void storeBookShowsTheServersFooterPatchAndChapterAd() throws Exception {
        BookBrowserFragment r = start(null, 3001);
        waitFor(() -> page().contains("作者的话：感谢大家的支持"));
        r.showChapter(1); // patch pages of chapters 0..1 hold the chapter's ad
        waitFor(() -> page().contains("本章有修订") && page().contains("新书推荐：山海行记"));
        r.showChapter(3);
        waitFor(() -> page().contains("好书推荐：长河夜话"));
    }

    @Test
    public void chapterCacheIsClearedPast15000FilesAtMostWeekly() throws Exception {
        File dir = new File(PATH.getChapDir());
        // 15001 files is one more than 15000, so the first open empties the directory.
        fillChapDir(15001);
        String book = openByIntent("clean", 1).book.bookItem.mFile;
        assertEquals(0, dir.list().length);
        fillChapDir(15001);
        BookBrowserFragment.openFile(activity, book, null); // checked less than a week ago
        // A valid read position marks the open as finished, so the file count can be checked.
        waitFor(() -> reader().book.isReadPositionValid());
        assertEquals(15001, dir.list().length);
        // Moves the last check 8 days back, 691200000 ms, which is past a week, so the next open
        // clears the directory again.
        SPHelper.getInstance().setLong("chap_dir_checked_time", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        BookBrowserFragment.openFile(activity, book, null);
        waitFor(() -> dir.list().length == 0);
    }

    @Test
    public void recommendationRules() {
        // With interval 3 and two books, chapter 1 gets none, chapter 2 book 1, chapter 5 book 2
        // and chapter 8 book 1 again. So every third chapter from chapter 2 on takes the next book
        // in turn, and an interval of 0 turns cards off.
        LocalBookRecommendBean rec = JSON.parseObject("{\"chapterInterval\":3,\"books\":[{\"id\":1},{\"id\":2}]}",
                LocalBookRecommendBean.class);
        assertNull(pickRecommendBook(1, rec));
        assertEquals(1, pickRecommendBook(2, rec).getId());
        assertEquals(2, pickRecommendBook(5, rec).getId());
        assertEquals(1, pickRecommendBook(8, rec).getId());
        rec.chapterInterval = 0;
        assertNull(pickRecommendBook(2, rec));
        // A value runs from name= up to a marker of the name followed by End, as in
        // chapterIndex=5chapterIndexEnd. bookId=7 has no marker, so it reads as null, and
        // stripParams drops everything from &paramStart on.
        String url = "iReaderChapRec://h?a=1&bookId=7&paramStart=paramStart&chapterIndex=5chapterIndexEnd"
                + "&bookFooterType=type_tagbookFooterTypeEnd&tagNum=2tagNumEnd";
        assertEquals("5", getParamValue(url, chapterKey));
        assertEquals("type_tag", getParamValue(url, typeKey));
        assertEquals(2, getTagNum(url));
        assertNull(getParamValue(url, "bookId"));
        // A URL without parameters gives a chapter index of -1.
        assertEquals(-1, getChapterIndex("iReaderChapRec://h"));
        assertEquals("iReaderChapRec://h?a=1&bookId=7", stripParams(url));
    }

    @Test
    public void coverDownloadCutOffPartwayFailsAndLeavesNoFile() throws Exception {
        // Binds an ephemeral loopback port with a backlog of 1. The server thread serves a single
        // connection.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket c = s.accept()) {
                    c.getInputStream().read(new byte[4096]);
                    // The headers announce a chunk of 0x100, which is 256 bytes, but only 3 bytes
                    // arrive before the socket closes, so the body is cut off partway.
                    c.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\nPNG".getBytes());
                } catch (Exception ignored) {
                }
            }).start();
            String path = getCoverCachePath("cut");
            // downloadImage returns -1, and no partial file may be left at the path.
            assertEquals(-1, downloadImage("http://" + s.getInetAddress().getHostAddress() + ":" + s.getLocalPort() + "/c.png", path));
            assertFalse(new File(path).exists());
        }
    }

    /** A text book of n chapters, opened by an ACTION_VIEW intent. */
    private BookBrowserFragment openByIntent(String name, int n) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".txt");
        StringBuilder text = new StringBuilder();
        // For n = 2 the text is four lines: each chapter heading followed by its body line,
        // encoded as UTF-8.
        for (int i = 1; i <= n; i++) text.append("第").append(i).append("章 标题").append(i).append("\n正文").append(i).append("\n");
        Files.write(f.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        // A store id of 0 means no store book is opened.
        return start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)), 0);
    }

    private BookBrowserFragment start(Intent intent, int storeBookId) throws Exception {
        activity = Robolectric.buildActivity(ActivityBookShelf.class, intent).setup().get();
        if (storeBookId != 0) BookBrowserFragment.openStoreBook(activity, storeBookId);
        // page() stays null until a reader is on top and has loaded data.
        waitFor(() -> page() != null);
        return reader();
    }

    private BookBrowserFragment reader() {
        Object top = activity.getCoverFragmentManager().getTopFragment();
        // Null when another fragment, such as a web page, is on top.
        return top instanceof BookBrowserFragment ? (BookBrowserFragment) top : null;
    }

    private String page() {
        BookBrowserFragment r = reader();
        // Only content passed to loadDataWithBaseURL counts; the result is null until the reader
        // has called it.
        ShadowWebView.LoadDataWithBaseURL d = r == null ? null : shadowOf(r.readerView).getLastLoadDataWithBaseURL();
        return d == null ? null : d.data;
    }

    private String shownPage() {
        // The cast throws unless a WebPageFragment is on top.
        return shadowOf(((WebPageFragment) activity.getCoverFragmentManager().getTopFragment()).getWebView()).getLastLoadedUrl();
    }

    private void click(String url) {
        // The client must report that it handled the URL itself by returning true.
        assertTrue(shadowOf(reader().readerView).getWebViewClient().shouldOverrideUrlLoading(reader().readerView, url));
    }

    private static void fillChapDir(int n) throws Exception {
        // Each file name is the chapter directory path with a number from 0 to n-1 appended.
        for (int i = 0; i < n; i++) new File(PATH.getChapDir() + i).createNewFile();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Drains the main looper before every check and fails with "timed out" after ten seconds,
        // unlike the silent waitUntil helpers in the other tests.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
