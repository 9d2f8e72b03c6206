package com.torbedor.iReader.thirdplatform.push;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The user's unread message counts and newest message times per type ("community" for the interactive
 * messages of the tab tip), kept in preferences and fetched from the server. New counts are announced
 * with message 910031 on APP.getCurrHandler().
 */
public class PushMessageManager {
    public static final int MSG_NEW_COUNTS = 910031;
    public static final String TYPE_COMMUNITY = "community";
    private static final long DEFAULT_SHOW_INTERVAL = 30 * 60 * 1000L;
    private static final String KEY_TYPES = "push_msg_types";
    private static final String KEY_INTERVAL = "push_show_interval";
    private static final PushMessageManager INSTANCE = new PushMessageManager();

    public static PushMessageManager getInstance() {
        return INSTANCE;
    }

    /** Asks the server for the counts; stores them and sends 910031 when they changed. */
    public void refresh() {
        HttpChannel channel = new HttpChannel();
        channel.setHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int msg, Object obj) {
                if (msg == 5) onCounts(String.valueOf(obj));
            }
        });
        channel.request(URL.appendURLParam(URL.URL_MESSAGE_COUNT), 2, 1);
    }

    synchronized void onCounts(String answer) {
        try {
            JSONObject json = new JSONObject(answer);
            if (json.optInt("code", -1) != 0) return;
            JSONObject body = json.getJSONObject("body");
            SPHelper sp = SPHelper.getInstance();
            sp.setLong(KEY_INTERVAL, body.optLong("interval", DEFAULT_SHOW_INTERVAL));
            JSONObject counts = body.optJSONObject("counts");
            Set<String> types = new LinkedHashSet<>(getTypes());
            for (Iterator<String> it = counts == null ? null : counts.keys(); it != null && it.hasNext(); ) types.add(it.next());
            boolean changed = false;
            for (String type : types) {
                JSONObject c = counts == null ? null : counts.optJSONObject(type);
                int count = c == null ? 0 : c.optInt("count");
                long time = c == null ? getMessageTime(type) : c.optLong("time");
                if (count != getMessageCount(type) || time != getMessageTime(type)) {
                    sp.setInt("push_msg_count_" + type, count);
                    sp.setLong("push_msg_time_" + type, time);
                    changed = true;
                }
            }
            sp.setString(KEY_TYPES, TextUtils.join(",", types));
            if (changed) APP.getCurrHandler().sendEmptyMessage(MSG_NEW_COUNTS);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /** The message types the server has reported so far. */
    public List<String> getTypes() {
        List<String> types = new ArrayList<>();
        for (String t : SPHelper.getInstance().getString(KEY_TYPES, "").split(",")) {
            if (!t.isEmpty()) types.add(t);
        }
        return types;
    }

    /** Unread interactive (community) messages. */
    public boolean hasNewMessage() {
        return getMessageCount(TYPE_COMMUNITY) > 0;
    }

    public int getMessageCount(String type) {
        return SPHelper.getInstance().getInt("push_msg_count_" + type, 0);
    }

    public long getMessageTime(String type) {
        return SPHelper.getInstance().getLong("push_msg_time_" + type, 0L);
    }

    /** Sets the unread count of every type (0 once the message page is opened). */
    public synchronized void setMessageCount(int count) {
        List<String> types = getTypes();
        if (!types.contains(TYPE_COMMUNITY)) types.add(TYPE_COMMUNITY);
        for (String type : types) SPHelper.getInstance().setInt("push_msg_count_" + type, count);
    }

    public long getLastShowTime(String type) {
        return SPHelper.getInstance().getLong("push_last_show_" + type, 0L);
    }

    public void setLastShowTime(long time, String type) {
        SPHelper.getInstance().setLong("push_last_show_" + type, time);
    }

    public long getLastShowCreateTime(String type) {
        return SPHelper.getInstance().getLong("push_last_show_create_" + type, 0L);
    }

    public void setLastShowCreateTime(long time, String type) {
        SPHelper.getInstance().setLong("push_last_show_create_" + type, time);
    }

    /** Minimum ms between two tips, as the server last said. */
    public long getShowInterval() {
        return SPHelper.getInstance().getLong(KEY_INTERVAL, DEFAULT_SHOW_INTERVAL);
    }
}
