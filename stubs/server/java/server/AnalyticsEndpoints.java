package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Analytics uploads (each batch stored under state/analytics/batches/topic/id.json) and the user's messages:
 * the seed messages of data/analytics/messages.json plus those sent to the user, counted per type after
 * the user's last visit of the message page.
 */
public class AnalyticsEndpoints {

    static void register(final ReplacementServer s) {
        s.route("/analytics/upload", req -> upload(s, req));
        s.route("/analytics/msg_count", req -> msgCount(s, req.param("usr", "")));
        s.route("/analytics/msg_page", req -> msgPage(s, req.param("usr", "")));
        s.route("/analytics/msg_send", req -> msgSend(s, req));
    }

    private static ReplacementServer.Resp upload(ReplacementServer s, ReplacementServer.Req req) throws Exception {
        String topic = req.param("topic", ""), id = req.param("id", "");
        if (!topic.matches("[a-z_]+") || !id.matches("\\d{18}")) return ReplacementServer.Resp.fail("topic and an 18-digit id needed");
        JSONArray packets = new JSONArray();
        for (String line : req.param("data", "").split("\n")) {
            if (!line.trim().isEmpty()) packets.add(JSON.parseObject(line));
        }
        File f = new File(s.stateDir(), "analytics/batches/" + topic + "/" + id + ".json");
        if (!f.isFile()) {
            JSONObject batch = new JSONObject(true);
            batch.put("id", id);
            batch.put("topic", topic);
            batch.put("received", System.currentTimeMillis());
            batch.put("packets", packets);
            write(f, batch.toJSONString());
        }
        JSONObject body = new JSONObject(true);
        body.put("id", id);
        body.put("count", packets.size());
        return ReplacementServer.Resp.ok(body);
    }

    /** Every batch stored under the topic, oldest id first: {"code":0,"body":[batch, ...]}. */
    public static String batches(ReplacementServer s, String topic) throws Exception {
        JSONArray list = new JSONArray();
        File[] files = new File(s.stateDir(), "analytics/batches/" + topic).listFiles();
        if (files != null && topic.matches("[a-z_]+")) {
            Arrays.sort(files);
            for (File f : files) list.add(JSON.parseObject(read(f)));
        }
        JSONObject o = new JSONObject(true);
        o.put("code", 0);
        o.put("body", list);
        return o.toJSONString();
    }

    private static ReplacementServer.Resp msgCount(ReplacementServer s, String usr) throws Exception {
        long lastRead = lastRead(s, usr);
        JSONObject counts = new JSONObject(true);
        for (JSONObject m : messages(s, usr)) {
            if (m.getLongValue("time") <= lastRead) continue;
            JSONObject c = counts.getJSONObject(m.getString("type"));
            if (c == null) counts.put(m.getString("type"), c = new JSONObject(true));
            c.put("count", c.getIntValue("count") + 1);
            c.put("time", Math.max(c.getLongValue("time"), m.getLongValue("time")));
        }
        JSONObject body = new JSONObject(true);
        body.put("interval", seed(s).getLongValue("interval"));
        body.put("counts", counts);
        return ReplacementServer.Resp.ok(body);
    }

    /** The message page; showing it marks the user's messages read. */
    private static ReplacementServer.Resp msgPage(ReplacementServer s, String usr) throws Exception {
        long lastRead = lastRead(s, usr);
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Messages</title></head><body><ul>");
        List<JSONObject> list = messages(s, usr);
        list.sort((a, b) -> Long.compare(b.getLongValue("time"), a.getLongValue("time")));
        for (JSONObject m : list) {
            html.append(m.getLongValue("time") > lastRead ? "<li><b>" : "<li><span>").append(esc(m.getString("type")))
                    .append(": ").append(esc(m.getString("text"))).append(m.getLongValue("time") > lastRead ? "</b></li>" : "</span></li>");
        }
        write(new File(s.stateDir(), "analytics/read/" + key(usr)), String.valueOf(System.currentTimeMillis()));
        return ReplacementServer.Resp.html(html.append("</ul></body></html>").toString());
    }

    /** A message (type, text) sent to a user now, as the community does when someone replies. */
    private static ReplacementServer.Resp msgSend(ReplacementServer s, ReplacementServer.Req req) throws Exception {
        String usr = req.param("usr", ""), type = req.param("type", "");
        if (usr.isEmpty() || !type.matches("[a-z_]+")) return ReplacementServer.Resp.fail("usr and type needed");
        JSONObject m = new JSONObject(true);
        m.put("type", type);
        m.put("time", System.currentTimeMillis());
        m.put("text", req.param("text", ""));
        synchronized (AnalyticsEndpoints.class) {
            File f = new File(s.stateDir(), "analytics/sent/" + key(usr));
            JSONArray sent = f.isFile() ? JSON.parseArray(read(f)) : new JSONArray();
            sent.add(m);
            write(f, sent.toJSONString());
        }
        return ReplacementServer.Resp.ok(m);
    }

    private static List<JSONObject> messages(ReplacementServer s, String usr) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : seed(s).getJSONArray("messages")) list.add((JSONObject) o);
        File f = new File(s.stateDir(), "analytics/sent/" + key(usr));
        if (f.isFile()) {
            for (Object o : JSON.parseArray(read(f))) list.add((JSONObject) o);
        }
        return list;
    }

    private static JSONObject seed(ReplacementServer s) throws Exception {
        byte[] data = s.readData("analytics/messages.json");
        return data == null ? JSON.parseObject("{\"messages\":[]}") : JSON.parseObject(new String(data, StandardCharsets.UTF_8));
    }

    private static long lastRead(ReplacementServer s, String usr) throws Exception {
        File f = new File(s.stateDir(), "analytics/read/" + key(usr));
        return f.isFile() ? Long.parseLong(read(f).trim()) : 0L;
    }

    /** A file name for a user name. */
    private static String key(String usr) {
        StringBuilder b = new StringBuilder("u");
        for (byte c : usr.getBytes(StandardCharsets.UTF_8)) b.append(String.format("%02x", c));
        return b.toString();
    }

    private static String esc(String t) {
        return t == null ? "" : t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
