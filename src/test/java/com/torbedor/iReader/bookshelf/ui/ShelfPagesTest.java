/*
 * Starts the shelf with a given number of books inserted straight into DBAdapter, then checks the
 * ViewPager's page count, the dots BSPagerPointView draws and that tapping a book opens the
 * reader. A further test sets a user name, follows the price-reminder tip to its list, and checks
 * the rows, the book page a row opens and the behaviour lines logged. setUp closes and clears the
 * DBAdapter singleton so each test's database belongs to its own application. Every test has to
 * call startWithBooks, because tearDown uses the controller it sets.
 */
package com.torbedor.iReader.bookshelf.ui;

import static com.torbedor.iReader.AppStartTest.find;
import static com.torbedor.iReader.sign.ShelfHeaderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torbedor.iReader.DB.BookItem;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.RepairEventQueue;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.bookshelf.ui.view.BSPagerPointView;
import com.torbedor.iReader.bookshelf.ui.view.PriceRemindItem;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.sign.AutoScrollTextView;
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

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.ReplacementServer;

/** The shelf's book pages with their indicator, and the price-reminder page, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ShelfPagesTest {
    /**
     * The selected dot's ARGB colour as read from the Paint; unselected dots are 0xffd8d8d8.
     */
    private static final int SELECTED = 0xffe8554d;
    private ReplacementServer server;
    private ActivityController<ActivityBookShelf> controller;
    private ActivityBookShelf activity;

    @Before
    public void setUp() throws Exception {
        Field db = DBAdapter.class.getDeclaredField("sInstance"); // the singleton outlives the test's app
        db.setAccessible(true);
        // The old adapter is closed before the reference is cleared, so the next getInstance
        // builds a new one for this test's application.
        if (db.get(null) != null) ((DBAdapter) db.get(null)).close();
        db.set(null, null);
        server = ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        // The activity is taken through pause, stop and destroy before the server goes away.
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Every book points at one small UTF-8 text file with a heading and a line, so a tapped book
     * has something to open; a count of 0 gives an empty shelf. Books are inserted before the
     * activity is built so the shelf finds them at setup.
     */
    private ViewPager startWithBooks(int count) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.txt");
        Files.write(file.toPath(), "第一章\n很久以前。\n".getBytes("UTF-8"));
        for (int i = 0; i < count; i++) {
            BookItem b = new BookItem();
            b.mName = "书" + i;
            b.mFile = file.getPath();
            DBAdapter.getInstance().insertBook(b);
        }
        controller = Robolectric.buildActivity(ActivityBookShelf.class).setup();
        activity = controller.get();
        return find(activity.getWindow().getDecorView(), ViewPager.class);
    }

    /** The indicator's dots as drawn: {radius, colour}. */
    private List<float[]> dots() {
        List<float[]> dots = new ArrayList<>();
        // The Canvas subclass records each drawCircle call instead of drawing, one entry per dot
        // in draw order. 0xffe8554d is the int -1,551,027 and 0xffd8d8d8 is -2,565,928; both are
        // smaller than 2^24, so the float keeps them exactly and the (int) casts get them back.
        find(activity.getWindow().getDecorView(), BSPagerPointView.class).draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                dots.add(new float[]{radius, paint.getColor()});
            }
        });
        return dots;
    }

    @Test
    public void threeBooksMakeOnePageWithOneSelectedDotAndATapOpensTheReader() throws Exception {
        ViewPager pager = startWithBooks(3);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(1, dots().size());
        assertEquals(SELECTED, (int) dots().get(0)[1]);
        // The first view tagged with a BookItem is the first book cell; its click has to put
        // BookBrowserFragment on top.
        findTagged(pager).performClick();
        assertTrue(activity.getCoverFragmentManager().getTopFragment() instanceof BookBrowserFragment);
    }

    @Test
    public void tenPagesShowSevenDotsAroundTheCurrentOneWithSmallerEdgeDots() throws Exception {
        // BOOKS_PER_PAGE times ten books fill exactly ten pages.
        ViewPager pager = startWithBooks(BookShelfFragment.BOOKS_PER_PAGE * 10);
        assertEquals(10, pager.getAdapter().getCount());
        ViewGroup page = (ViewGroup) pager.getChildAt(0);
        assertEquals(page.getChildAt(0).getHeight(), page.getChildAt(2).getHeight(), 1); // all three rows fit the page
        // With ten pages the indicator shows seven dots. Page 0 takes slot 0, page 9 slot 6, and a
        // middle page such as 5 the centre slot 3.
        for (int[] c : new int[][]{{0, 0}, {5, 3}, {9, 6}}) { // page, slot of its dot
            // Passing false turns off smooth scrolling, so the page changes before dots() reads
            // the indicator.
            pager.setCurrentItem(c[0], false);
            List<float[]> dots = dots();
            assertEquals(7, dots.size());
            for (int slot = 0; slot < 7; slot++) {
                assertEquals(slot == c[1] ? SELECTED : 0xffd8d8d8, (int) dots.get(slot)[1]);
                // An end dot is smaller than the centre dot exactly when more pages lie past it,
                // and inner dots never are. Slot 0 shrinks once the page is above 3, and slot 6
                // while it is below 6. For example, on page 5 both end dots are small, and on page
                // 0 only slot 6 is.
                boolean pagesBeyond = (slot == 0 && c[0] > 3) || (slot == 6 && c[0] < 6);
                assertEquals(pagesBeyond, dots.get(slot)[0] < dots.get(3)[0]);
            }
        }
    }

    @Test
    public void priceReminderTipOpensTheListWhoseTapsLogAndOpenTheBookPage() throws Exception {
        Account.getInstance().setUserName("reader2");
        // No books: only the user name and the server's reminder data matter here.
        startWithBooks(0);
        ((MainTabFragment) activity.getCoverFragmentManager().getRootFragment()).showTab(0); // logged in, the bookstore opens first
        AutoScrollTextView tip = find(activity.getWindow().getDecorView(), AutoScrollTextView.class);
        // The tip's text comes from the server asynchronously, so the test waits for its known
        // ending before tapping.
        waitFor(() -> tip.getText().toString().endsWith("本书降价了"));
        tip.performClick();
        ListView list = find(activity.getCoverFragmentManager().getTopFragment().getView(), ListView.class);
        waitFor(() -> list.getChildCount() == 3);

        PriceRemindItem row = (PriceRemindItem) list.getChildAt(0);
        assertEquals("星海拾光", row.nameView.getText().toString());
        assertEquals("现价 ￥4.99", row.curPriceView.getText().toString());
        assertEquals("提醒价 ￥3.0", row.remindPriceView.getText().toString());
        // The cover loads asynchronously, so the test waits for it before tapping the pay button.
        waitFor(() -> row.coverView.getDrawable() != null);
        row.payButton.performClick();
        WebPageFragment book = (WebPageFragment) activity.getCoverFragmentManager().getTopFragment();
        // The pay button opens a WebPageFragment at the /sign/book path for the row's book, 11001.
        assertTrue(shadowOf(book.getWebView()).getLastLoadedUrl().contains("/sign/book?bookId=11001"));
        Method queue = BEvent.class.getDeclaredMethod("behaviorQueue");
        queue.setAccessible(true);
        List<String> log = new ArrayList<>();
        // The lines are re-read every 50 ms, up to 100 times (about 5 s), until one mentions
        // reduce_price.
        for (int i = 0; i < 100 && !log.toString().contains("reduce_price"); i++, Thread.sleep(50)) {
            log = ((RepairEventQueue) queue.invoke(null)).readLines();
        }
        assertTrue(log.stream().anyMatch(l -> l.contains("reduce_price") && l.contains("11001")));
        // Exactly three lines carry the list's block name, as many as the list has rows.
        assertEquals(3, log.stream().filter(l -> l.contains("降价书籍")).count());
    }

    /**
     * Searches in the same order as find but matches a BookItem tag instead of a class; leaves
     * skip the loop, and null means no view carries one.
     */
    private static View findTagged(View v) {
        if (v.getTag() instanceof BookItem) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findTagged(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
