/*
 * Opens CHM books from the test resources in the reader and checks how their pages reach the
 * WebView through LocalServer. It covers the served content and headers, the chapter list,
 * bookmarks, the saved reading position, returning to an earlier reader, and pages outside the
 * book. Each test copies a book into the app's files directory, opens it with
 * BookBrowserFragment.openFile and waits until the WebView has loaded a URL. The fields reader and
 * file always refer to the most recently opened book.
 */
package com.torbedor.iReader.read.Book;

import static com.torbedor.iReader.read.ui.BookBrowserFragmentTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.Button;

import com.torbedor.iReader.DB.BookItem;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.ui.BookBrowserFragment;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import chm.ChmChapter;
import localserver.LocalServer;
import server.ReplacementServer;

/** CHM books (made with chmcmd, src/test/resources/chm) read through the local server. */
@RunWith(RobolectricTestRunner.class)
public class ChmBookTest {
    private ReplacementServer server;
    private ActivityBookShelf activity;
    private BookBrowserFragment reader;
    private String file;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
        java.lang.reflect.Field f = DBAdapter.class.getDeclaredField("sInstance"); // an earlier test's app
        f.setAccessible(true);
        f.set(null, null);
        activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pagesAreServedThroughTheLocalServer() throws Exception {
        open("withtoc.chm");
        String base = LocalServer.getInstance().getBaseUrl();
        // The first page is loaded from the local server's base URL, not from the file path.
        assertEquals(base + "/index.html", url());
        HttpURLConnection c = get(url());
        byte[] page = read(c);
        assertEquals("text/html", c.getContentType());
        // Content-Length matches the bytes actually read. The page starts with a script tag for
        // ZHANGYUEscroll.js, which the server also serves.
        assertEquals(page.length, c.getContentLength());
        assertTrue(new String(page, "UTF-8").startsWith("<script src='ZHANGYUEscroll.js'></script><html><head><title>Home"));
        assertTrue(new String(read(get(base + "/ZHANGYUEscroll.js")), "UTF-8").contains("function initialize()"));
        c = get(base + "/pic.png");
        assertEquals("image/png", c.getContentType());
        // ISO-8859-1 maps each byte to one char, so the first four bytes can be compared with the
        // PNG signature.
        assertEquals("\u0089PNG", new String(read(c), 0, 4, "ISO-8859-1"));
        // A name that is not in the book gets 404.
        assertEquals(404, get(base + "/missing.html").getResponseCode());
    }

    @Test
    public void chaptersComeFromTheHhcOrElseTheTopics() throws Exception {
        open("withtoc.chm");
        // withtoc.chm takes its chapter names and order from its table of contents. notoc.chm has
        // none, so its chapters come from the topics, here in a different order.
        assertEquals(Arrays.asList("Start index.html", "Lakes & Seas ch2.html"), chapters());
        // The first reader is finished before the next book is opened, so chapters() reads the new
        // book.
        activity.getCoverFragmentManager().finishFragment(reader);
        open("notoc.chm");
        assertEquals(Arrays.asList("Second ch2.html", "Home index.html"), chapters());
    }

    @Test
    public void bookmarkIsAddedFoundAndDeleted() throws Exception {
        open("withtoc.chm");
        chooseChapter(1);
        // The first click on the bookmark button adds a bookmark and the second removes it, each
        // confirmed both by a toast and by hasBookMark.
        button("书签").performClick();
        assertEquals("已加书签", ShadowToast.getTextOfLatestToast());
        assertTrue(reader.book.hasBookMark(reader.readerView));
        button("书签").performClick();
        assertEquals("书签已删除", ShadowToast.getTextOfLatestToast());
        assertFalse(reader.book.hasBookMark(reader.readerView));
    }

    @Test
    public void reopenedBookReturnsToTheSavedPageAndIsOnTheShelf() throws Exception {
        open("withtoc.chm");
        chooseChapter(1);
        activity.getCoverFragmentManager().finishFragment(reader);
        // Closing the reader saved the chosen chapter's file name as the read position, and the
        // book is the first row of the shelf.
        BookItem item = DBAdapter.getInstance().queryBook(file);
        assertEquals("ch2.html", item.mReadPosition);
        assertEquals(item.mID, DBAdapter.getInstance().queryALLBook().get(0).mID);
        open("withtoc.chm");
        // Reopening the book goes straight to the saved page instead of index.html.
        assertEquals(LocalServer.getInstance().getBaseUrl() + "/ch2.html", url());
    }

    @Test
    public void readerOnTopAgainServesItsOwnBook() throws Exception {
        open("withtoc.chm");
        BookBrowserFragment first = reader;
        open("notoc.chm");
        // Back closes the second reader and leaves the first on top. reader is pointed back at it
        // so that chooseChapter and url act on it.
        activity.onBackPressed();
        reader = first;
        chooseChapter(1);
        // The first book's page and its image must both be served again once its reader is back on
        // top.
        assertEquals(200, get(url()).getResponseCode());
        assertEquals(200, get(LocalServer.getInstance().getBaseUrl() + "/pic.png").getResponseCode());
    }

    @Test
    public void externalUrlSavesNoProgressAndNoBookmark() throws Exception {
        open("notoc.chm");
        // Loads a page outside the local server. Bookmarking is then refused, and closing the
        // reader stores no read position.
        reader.readerView.loadUrl("http://example.com/page.html");
        button("书签").performClick();
        assertEquals("此页不能加书签", ShadowToast.getTextOfLatestToast());
        activity.getCoverFragmentManager().finishFragment(reader);
        assertNull(DBAdapter.getInstance().queryBook(file).mReadPosition);
    }

    private void open(String name) throws Exception {
        File f = new File(activity.getFilesDir(), name);
        try (InputStream in = getClass().getResourceAsStream("/chm/" + name)) {
            // REPLACE_EXISTING lets a test open the same book a second time.
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        file = f.getPath();
        reader = BookBrowserFragment.openFile(activity, file, null);
        // Blocks until the WebView has loaded something, or fails after ten seconds.
        waitFor(() -> url() != null);
    }

    private String url() {
        // Null until the reader has loaded its first URL.
        return shadowOf(reader.readerView).getLastLoadedUrl();
    }

    private List<String> chapters() {
        List<String> list = new ArrayList<>();
        // Every entry must be a ChmChapter, or the cast throws.
        for (ChapterItem c : reader.book.getChapterList(true)) list.add(c.getName() + " " + ((ChmChapter) c).getUrl());
        return list;
    }

    /** Picks a chapter from the reader's chapter list. */
    private void chooseChapter(int index) {
        button("目录").performClick();
        // Clicks the item at index in the latest alert dialog, the list the contents button opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private Button button(String text) {
        // The reader's first child is the button bar. The loop has no bound: if no button has the
        // text, getChildAt runs past the end and the loop ends in an exception.
        ViewGroup bar = (ViewGroup) ((ViewGroup) reader.getView()).getChildAt(0);
        for (int i = 0; ; i++) {
            if (((Button) bar.getChildAt(i)).getText().toString().equals(text)) return (Button) bar.getChildAt(i);
        }
    }

    private static HttpURLConnection get(String url) throws Exception {
        return (HttpURLConnection) new java.net.URL(url).openConnection();
    }

    private static byte[] read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return IOUtils.toByteArray(in);
        }
    }
}
