/*
 * Checks that DBAdapter keeps sign-in data per user id and day: a record comes back only for that
 * exact pair, and a later insert for the same pair replaces it. APP.init receives the Robolectric
 * application before DBAdapter.getInstance is called.
 */
package com.torbedor.iReader.DB;

import static org.junit.Assert.*;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.sign.SignUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
    private DBAdapter db;

    @Before
    public void setUp() {
        APP.init(RuntimeEnvironment.getApplication());
        db = DBAdapter.getInstance();
    }

    @Test
    public void signDataPerUserAndDay() {
        // The user name is set before the insert and before SignUtil.getUserId is read, so the
        // stored key and the query key match.
        Account.getInstance().setUserName("reader1");
        SignData d = new SignData();
        d.is_signed = true;
        d.buttonText = "btn";
        db.insertSignData(d);
        SignData got = db.querySignData(SignUtil.getUserId(), SignUtil.getToday());
        assertTrue(got.is_signed);
        assertEquals("btn", got.buttonText);
        // An unknown user or another date gives null, not an empty record.
        assertNull(db.querySignData("other", SignUtil.getToday()));
        assertNull(db.querySignData(SignUtil.getUserId(), "19990101"));
        d.is_signed = false;
        db.insertSignData(d);
        assertFalse(db.querySignData(SignUtil.getUserId(), SignUtil.getToday()).is_signed);
    }
}
