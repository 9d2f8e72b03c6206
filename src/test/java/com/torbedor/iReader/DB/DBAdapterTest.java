package com.torbedor.iReader.DB;

import static org.junit.Assert.*;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.sign.SignUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
    private DBAdapter db;

    @Before
    public void setUp() throws Exception {
        APP.init(RuntimeEnvironment.getApplication());
        Field f = DBAdapter.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        if (f.get(null) != null) ((DBAdapter) f.get(null)).close();
        f.set(null, null);
        RuntimeEnvironment.getApplication().deleteDatabase("ireader.db");
        db = DBAdapter.getInstance();
    }

    private BookItem book(String file, int bookId) {
        BookItem b = new BookItem();
        b.mFile = file;
        b.mName = file;
        b.mBookID = bookId;
        db.insertBook(b);
        return b;
    }

    @Test
    public void booksKeepFieldsAndShelfOrder() {
        BookItem a = book("/a.chm", 0);
        BookItem b = book("/b.txt", 77);
        assertNotEquals(-1, a.mID);
        List<BookItem> all = db.queryALLBook();
        assertEquals("/b.txt", all.get(0).mFile); // newest insert first
        a.mReadPosition = "p/3.html";
        a.mReadOffsetY = 12.5f;
        a.mReadZoom = 150;
        db.updateBook(a);
        db.pushBookToFirstOrder(a.mID);
        all = db.queryALLBook();
        assertEquals(a.mID, all.get(0).mID);
        assertEquals("p/3.html", all.get(0).mReadPosition);
        assertEquals(12.5f, all.get(0).mReadOffsetY, 0f);
        assertEquals(150, all.get(0).mReadZoom);
        assertEquals(b.mID, db.queryBook("/b.txt").mID);
        assertTrue(db.queryBookIDIsExist(77));
        assertFalse(db.queryBookIDIsExist(78));
        assertFalse(db.queryBookIDIsExist(0));
    }

    @Test
    public void bookmarkAddCheckDelete() {
        BookMark m = new BookMark();
        m.mBookID = 5;
        m.mPositon = "ch1.html";
        assertNotEquals(-1, db.insertBookMark(m));
        assertEquals(-1, db.insertBookMark(m));
        assertTrue(db.queryByUniQuecheckBookMarkExsit(5, "ch1.html"));
        assertFalse(db.queryByUniQuecheckBookMarkExsit(6, "ch1.html"));
        assertTrue(db.deleteBookMark(5, "ch1.html"));
        assertFalse(db.queryByUniQuecheckBookMarkExsit(5, "ch1.html"));
        assertFalse(db.deleteBookMark(5, "ch1.html"));
    }

    @Test
    public void signDataPerUserAndDay() {
        Account.getInstance().setUserName("reader1");
        SignData d = new SignData();
        d.is_signed = true;
        d.buttonText = "btn";
        db.insertSignData(d);
        SignData got = db.querySignData(SignUtil.getUserId(), SignUtil.getToday());
        assertTrue(got.is_signed);
        assertEquals("btn", got.buttonText);
        assertNull(db.querySignData("other", SignUtil.getToday()));
        assertNull(db.querySignData(SignUtil.getUserId(), "19990101"));
        d.is_signed = false;
        db.insertSignData(d);
        assertFalse(db.querySignData(SignUtil.getUserId(), SignUtil.getToday()).is_signed);
    }
}
