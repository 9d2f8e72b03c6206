/*
 * Checks the behaviour-event pipeline. Trackers and BEvent.event append JSON lines to the shared
 * behaviour RepairEventQueue, trigUploadTimer sends queued lines to the ReplacementServer, and
 * AnalyticsEndpoints reads the stored batches back per topic. A line is a packet with its action
 * in "a", page in "p", user in "u", time in "d", serial in "sn", and the record as a JSON string
 * in "s". setUp empties the queue so lines from earlier tests can't match. tearDown resets the
 * server-time offset and stops a server only if the test started one.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Collection.behavior.repair.RepairEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.RepairEventQueue;
import com.torbedor.iReader.Platform.Collection.behavior.repair.UploadListener;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.net.NetConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import analytics.AnalyticsTopics;
import server.AnalyticsEndpoints;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class BEventTest {
    private ReplacementServer server;
    private RepairEventQueue queue;

    @Before
    public void setUp() {
        queue = BEvent.behaviorQueue();
        // Integer.MAX_VALUE drops every stored line, however many there are.
        queue.removeFirst(Integer.MAX_VALUE);
    }

    @After
    public void tearDown() {
        NetConfig.serverTimeOffset = 0;
        if (server != null) server.stop();
    }

    /**
     * Polls up to 300 times, running due main-looper tasks and sleeping 20 ms between checks, so
     * about 6 s of real time. The final assertTrue fails the test if the condition never held.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /**
     * Returns the first queued line whose "a" equals the action and re-reads all lines on each
     * poll. The found.isEmpty check keeps later matches out, so the earliest line wins.
     */
    private JSONObject packet(final String action) throws Exception {
        final List<JSONObject> found = new ArrayList<>();
        waitFor(() -> {
            for (String line : queue.readLines()) {
                if (found.isEmpty() && new JSONObject(line).getString("a").equals(action)) found.add(new JSONObject(line));
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /**
     * The record is stored as a JSON string inside the packet, so it is parsed a second time.
     */
    private static JSONObject record(JSONObject packet) throws Exception {
        return new JSONObject(packet.getString("s"));
    }

    /**
     * The server's reply holds an array of batches in "body", each with a "packets" array. Packets
     * come back in batch order, then packet order, e.g. batches of 2 and 1 packets give a list of
     * 3.
     */
    private List<JSONObject> stored(String topic) throws Exception {
        JSONArray batches = new JSONObject(AnalyticsEndpoints.batches(server, topic)).getJSONArray("body");
        List<JSONObject> packets = new ArrayList<>();
        for (int i = 0; i < batches.length(); i++) {
            JSONArray p = batches.getJSONObject(i).getJSONArray("packets");
            for (int j = 0; j < p.length(); j++) packets.add(p.getJSONObject(j));
        }
        return packets;
    }

    @Test
    public void bookstoreTabTapRecordsTabBarClickAndSelection() throws Exception {
        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        // The tab bar is taken as the first child of the first child of the content frame, so a
        // layout change above the bar breaks these casts. Index 1 is the bookstore tab.
        android.view.ViewGroup root = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
        ((NightAnimateMainTabFrameLayout) ((android.view.ViewGroup) root.getChildAt(0)).getChildAt(0)).getTabAt(1).performClick();

        // A tab tap is logged as a click on page "tab_bar", and its record names the tab by its
        // index as a string and by its label.
        JSONObject click = packet("click");
        assertEquals("tab_bar", click.getString("p"));
        JSONObject s = record(click);
        assertEquals("1", s.getString("cli_res_id"));
        assertEquals(activity.getString(R.string.tab_bookstore), s.getString("cli_res_name"));
        // Only the cl_selection line's arrival is checked; packet fails through waitFor if it
        // never comes.
        packet("cl_selection");
    }

    @Test
    public void trackerRecordsExactlyItsFieldsAndExt() throws Exception {
        ReadingEventTracker.clickRewardVideo("Book", "1001", "video_chapter_end", "tt");
        JSONObject s = record(packet("click"));
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> it = s.keys(); it.hasNext(); ) keys.add(it.next());
        Collections.sort(keys);
        // The sorted key list pins the record's fields exactly, so a field added to or dropped
        // from the tracker breaks this test. The ad source and position go into ext, not the top
        // level.
        assertEquals("[block_id, block_name, block_pos, block_type, cli_res_id, cli_res_name, cli_res_pos, "
                + "cli_res_type, ext, page_key, page_name, page_type]", keys.toString());
        JSONObject ext = s.getJSONObject("ext");
        assertEquals(2, ext.length());
        assertEquals("tt", ext.getString("ad_source"));
        assertEquals("video_chapter_end", ext.getString("ad_pos"));
    }

    @Test
    public void uploadDeliversPacketsWithUserAndServerTimeAndEmptiesQueue() throws Exception {
        server = ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
        Account.getInstance().setUserName("reader4");
        // With a one-hour offset, "d" must be server time rather than device time. before is taken
        // after the offset is set, so every d must lie between before and now plus the same hour.
        NetConfig.serverTimeOffset = 3600_000L;
        long before = System.currentTimeMillis() + NetConfig.serverTimeOffset;
        BEvent.event("cl_read");
        PageEventTracker.showPageEvent("bookshelf", "shelf", null, "show", null);
        // Both writes finish asynchronously, so the upload is triggered only after both lines are
        // in the queue.
        waitFor(() -> queue.size() == 2);
        BEvent.trigUploadTimer(0, 1, BEvent.behaviorConfig());
        // An empty queue is the sign that the upload went through and its lines were removed.
        waitFor(() -> queue.size() == 0);

        List<JSONObject> packets = stored(AnalyticsTopics.BEHAVIOR);
        assertEquals(2, packets.size());
        for (JSONObject p : packets) {
            assertEquals("reader4", p.getString("u"));
            assertTrue(p.getLong("d") >= before && p.getLong("d") <= System.currentTimeMillis() + 3600_000L);
        }
        assertEquals("cl_read", packets.get(0).getString("a"));
        // Serials rise in the order lines were written, so cl_read, written first, has the smaller
        // sn.
        assertTrue(packets.get(1).getInt("sn") > packets.get(0).getInt("sn"));
    }

    @Test
    public void serverDownKeepsPacketsQueuedAndListenerHearsFailure() throws Exception {
        final AtomicInteger failures = new AtomicInteger();
        // Its own log path and the realtime-repair topic keep this queue apart from the behaviour
        // queue emptied in setUp.
        EventConfig config = new EventConfig.Builder().setLogPath(BEvent.getAppContext().getCacheDir() + "/down")
                .setTopic(AnalyticsTopics.REALTIME_REPAIR).setUploadListener(new UploadListener() {
                    @Override
                    public boolean onUploadFail() {
                        failures.incrementAndGet();
                        return false;
                    }

                    @Override
                    public boolean onUploadSuccess() {
                        return true;
                    }
                }).build();
        final RepairEventQueue repairQueue = new RepairEventQueue(config);
        BEvent.addEventQueue(config, repairQueue);
        BEvent.addConfigs(config);
        BEvent.post(() -> repairQueue.addEvent(new RepairEvent("", 5, "request_fail", "timeout")));
        // No ReplacementServer runs in this test, so the upload fails: the listener counts one
        // failure and the event stays queued.
        BEvent.trigUploadTimer(0, 1, config);
        waitFor(() -> failures.get() == 1);
        assertEquals(1, repairQueue.size());
    }

    @Test
    public void repairEventIsUploadedUnderRealtimeRepairTopic() throws Exception {
        server = ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
        RealTimeRepairReporter reporter = IreaderApplication.getRepairReporter();
        java.util.Map<String, String> values = new java.util.HashMap<>();
        values.put("url", "/sign/data");
        // The url value tells this test's packet apart from any others already stored under the
        // repair topic.
        reporter.postEvent("request_fail", values);
        reporter.triggerUpload();
        final List<JSONObject> found = new ArrayList<>();
        // The server's store is polled because the upload completes asynchronously; records
        // without a values object are skipped.
        waitFor(() -> {
            for (JSONObject p : stored(AnalyticsTopics.REALTIME_REPAIR)) {
                JSONObject v = record(p).optJSONObject("values");
                if (v != null && "/sign/data".equals(v.getString("url"))) found.add(p);
            }
            return !found.isEmpty();
        });
        assertEquals("request_fail", found.get(0).getString("a"));
        // The scene 5 is not passed in by the test, so postEvent supplies it.
        assertEquals(5, record(found.get(0)).getInt("scene"));
    }

    @Test
    public void repairLogsGoToTheInternalCacheWithoutExternalStorage() {
        final Context app = BEvent.getAppContext();
        // APP's static sContext is swapped for a wrapper with no external cache dir and put back
        // in finally, so a throwing constructor can't leave the wrapper for later tests.
        ReflectionHelpers.setStaticField(APP.class, "sContext", new ContextWrapper(app) {
            @Override
            public File getExternalCacheDir() {
                return null; // no external storage
            }
        });
        try {
            new RealTimeRepairReporter();
        } finally {
            ReflectionHelpers.setStaticField(APP.class, "sContext", app);
        }
        // The constructor alone has to create the log directory, here under the internal cache.
        assertTrue(new File(app.getCacheDir(), ".mob_analysis_rtime_repair").isDirectory());
    }

    @Test
    public void serialIdIsDateTimeAndSixRandomDigits() {
        String id = ReportKeys.generateSerialId();
        // Eighteen digits in all; only the leading yyMMdd date is checked, not the rest.
        assertTrue(id, id.matches("\\d{18}"));
        assertTrue(id.startsWith(new SimpleDateFormat("yyMMdd").format(new Date())));
    }

    @Test
    public void trackersSendEmptyAsBlankAndLeaveOutUnsetBlocksAndExt() throws Exception {
        // A null page name is recorded as an empty string, and the reminder adds one block with a
        // fixed name.
        ReadingEventTracker.showRestReminder(null, "k1");
        JSONObject shown = record(packet("show"));
        assertEquals("", shown.getString("page_name"));
        assertEquals("休息提醒", shown.getJSONArray("blocks").getJSONObject(0).getString("name"));

        ExposeBlock block = new ExposeBlock();
        block.res = new ArrayList<>();
        block.res.add(new BlockRes());
        block.res.get(0).id = "b7";
        // With these arguments the record has no page_key, and the block's res list goes into the
        // record as given.
        PageEventTracker.clickBlockEvent("shelf", "n", null, "t", "", "bt", "bn", block);
        JSONObject clicked = record(packet("click"));
        assertEquals("b7", clicked.getJSONArray("blocks").getJSONObject(0).getJSONArray("res").getJSONObject(0).getString("id"));
        assertFalse(clicked.has("page_key"));

        // Emptied again so packet("click") finds this click, not the earlier one.
        queue.removeFirst(Integer.MAX_VALUE);
        ReadingEventTracker.clickBookshelfBlock("book", "1", "n", "bt", "bn", "");
        JSONObject noExt = record(packet("click"));
        // With the trailing empty argument and no block, the keys ext and blocks are left out
        // rather than sent empty.
        assertFalse(noExt.has("ext") || noExt.has("blocks"));
    }
}
