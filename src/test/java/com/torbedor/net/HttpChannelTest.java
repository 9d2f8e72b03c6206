/*
 * Exercises HttpChannel only through SignController's public calls against a ReplacementServer,
 * counting the requests the server records. It checks that reportReadTime(true) always sends a
 * request, while reportReadTime(false) can be answered from a cached reply. It also checks that
 * refreshSign posts a signed form and stores the result, that an unreachable server reaches the
 * failure callback, and that a reply resets NetConfig.serverTimeOffset. Every test logs in as
 * reader1 first, and tearDown stops SignController before the server.
 */
package com.torbedor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.RequestSigner;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.sign.SignListener;
import com.torbedor.iReader.sign.SignUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.ReplacementServer;

/** HttpChannel through SignController's own calls against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class HttpChannelTest {
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
        Account.getInstance().setUserName("reader1");
    }

    @After
    public void tearDown() {
        SignController.getInstance().stop(RuntimeEnvironment.getApplication());
        if (server != null) server.stop();
    }

    @Test
    public void state10AlwaysAsksTheServer() throws Exception {
        SignController c = SignController.getInstance();
        // Each call with true must reach the server, so two calls record two /sign/readtime
        // requests.
        c.reportReadTime(true);
        waitFor(() -> count("/sign/readtime") == 1 && c.getRecData() != null);
        c.reportReadTime(true);
        waitFor(() -> count("/sign/readtime") == 2);
    }

    @Test
    public void state13IsAnsweredFromTheCacheWithoutARequest() throws Exception {
        SignController.getInstance().reportReadTime(true);
        waitFor(() -> count("/sign/readtime") == 1 && SignController.getInstance().getRecData() != null);
        // The reply cached by the first call must survive this stop for the next call to be
        // answered without a request.
        SignController.getInstance().stop(RuntimeEnvironment.getApplication());

        SignController fresh = SignController.getInstance();
        fresh.reportReadTime(false);
        waitFor(() -> fresh.getRecData() != null);
        // An extra 300 ms gives any late request time to arrive before the count is checked.
        Thread.sleep(300);
        assertEquals(1, count("/sign/readtime"));
    }

    @Test
    public void signDataIsPostedSignedAndStored() throws Exception {
        final int[] state = {0};
        SignController c = SignController.getInstance();
        c.setUiCallback(new SignListener() {
            // Only state 4 is recorded, so the wait below ends when that state is reported.
            public void onStateChanged(int s) { state[0] = s == 4 ? 4 : state[0]; }
            public void onHeadRecommendDisabled() { }
            public boolean isPopupShown() { return false; }
            public void showPopup() { }
        });
        c.refreshSign();
        waitFor(() -> state[0] == 4);

        ReplacementServer.Req post = null;
        // Takes the last /sign/data request the server recorded.
        for (ReplacementServer.Req r : server.requests()) if (r.path.equals("/sign/data")) post = r;
        assertEquals("POST", post.method);
        Map<String, String> form = new HashMap<>();
        // The form body is split into pairs and URL-decoded; the split limit of 2 keeps any '='
        // inside a value.
        for (String pair : new String(post.body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals("reader1", form.get("usr"));
        // The sign is removed and recomputed from the remaining fields with RequestSigner; equal
        // values show the request was signed over exactly these fields.
        String sign = form.remove("sign");
        RequestSigner.addSign(form);
        assertEquals(form.get("sign"), sign);
        // The result is also stored in the database under the user id and today's date.
        assertNotNull(DBAdapter.getInstance().querySignData(SignUtil.getUserId(), SignUtil.getToday()));
    }

    @Test
    public void serverDownEndsInEventZero() throws Exception {
        // With the field null, tearDown skips stopping the server; the description request must
        // end in onFailure.
        server.stop();
        server = null;
        final boolean[] failed = {false};
        SignController.getInstance().requestRecBookDesc(1, 0, new SignController.RecBookCallback() {
            public void onSuccess(String descript, String extra) { }
            public void onFailure() { failed[0] = true; }
        });
        waitFor(() -> failed[0]);
    }

    @Test
    public void serverTimeOffsetComesFromTheDateHeader() throws Exception {
        // A one-hour offset is set first, so a value within 5 s of zero afterwards shows it was
        // recomputed from the reply.
        NetConfig.serverTimeOffset = 3600000L;
        SignController c = SignController.getInstance();
        c.reportReadTime(true);
        waitFor(() -> c.getRecData() != null);
        assertTrue("offset " + NetConfig.serverTimeOffset, Math.abs(NetConfig.serverTimeOffset) < 5000);
    }

    private int count(String path) {
        int n = 0;
        // Counts recorded requests with the given path while holding the list's monitor.
        synchronized (server.requests()) {
            for (ReplacementServer.Req r : server.requests()) if (r.path.equals(path)) n++;
        }
        return n;
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Up to 200 rounds of looper idling and 50 ms sleeps, about 10 s, then asserts the
        // condition so a timeout fails the test.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(cond.getAsBoolean());
    }
}
