package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

/**
 * The shelf header's backend: sign state per user and day (a day is signed once the user opened the sign
 * page that day; kept in state/sign/<user>.txt, one yyyyMMdd a line), the day's calendar entry, the digest
 * list, the head-card config, rec-book descriptions, book pages and covers, and the price-reminder list.
 * Data: data/sign/{books,digests,calendar,tips,price_remind}.json and the PNG files beside them.
 */
public class SignEndpoints {

    static void register(final ReplacementServer s) {
        s.route("/sign/", req -> handle(s, req));
    }

    private static ReplacementServer.Resp handle(ReplacementServer s, ReplacementServer.Req req) throws Exception {
        String user = req.param("usr", "");
        String today = day(new Date());
        switch (req.path.substring("/sign/".length())) {
            case "data": return ReplacementServer.Resp.ok(signData(s, user, today));
            case "page":
            case "freepage": return signPage(s, user, today);
            case "calendar": return calendar(s, req.param("date", today));
            case "digest": return digests(s);
            case "readtime": return readTime(s, user, today);
            case "recbook": return recBook(s, req.param("bookId", ""));
            case "book": return bookPage(s, req.param("bookId", ""));
            case "cover": return book(s, req.param("bookId", "")) == null ? ReplacementServer.Resp.notFound() : png(s, "cover.png");
            case "image": return png(s, req.param("name", ""));
            case "price_remind": return ReplacementServer.Resp.ok(priceRemind(s, user));
            default: return ReplacementServer.Resp.notFound();
        }
    }

    private static JSONObject signData(ReplacementServer s, String user, String today) throws Exception {
        JSONObject tips = data(s, "tips.json");
        TreeSet<String> days = signedDays(s, user);
        boolean signed = days.contains(today);
        JSONObject body = new JSONObject(true);
        body.put("is_signed", signed);
        body.put("date", today);
        body.put("cacheTime", tips.getIntValue("cacheTime"));
        JSONArray tipList = new JSONArray();
        for (Object o : tips.getJSONArray("tips")) {
            JSONObject t = (JSONObject) ((JSONObject) o).clone();
            if (!t.getString("url").isEmpty()) t.put("url", base(s) + t.getString("url"));
            if (t.getIntValue("type") == 1001) t.put("count", RewardEndpoints.viewsLeft(s, user, "bookshelf"));
            tipList.add(t);
        }
        int dropped = 0;
        for (Object o : priceRemind(s, user).getJSONArray("list")) {
            JSONObject b = (JSONObject) o;
            if (b.getDoubleValue("price") <= b.getDoubleValue("remindPrice")) dropped++;
        }
        if (dropped > 0) {
            JSONObject t = new JSONObject(true);
            t.put("id", "-1");
            t.put("name", "你关注的" + dropped + "本书降价了");
            t.put("url", base(s) + "/sign/price_remind_page");
            t.put("type", 0);
            tipList.add(t);
        }
        body.put("tipList", tipList);
        JSONObject btn = new JSONObject(true);
        btn.put("text", signed ? String.format(tips.getString("signedText"), days.size()) : tips.getString("unsignedText"));
        btn.put("url", base(s) + "/sign/page");
        btn.put("icon", "");
        JSONArray btns = new JSONArray();
        btns.add(btn);
        body.put("btnList", btns);
        return body;
    }

    private static ReplacementServer.Resp signPage(ReplacementServer s, String user, String today) throws Exception {
        if (user.isEmpty()) return ReplacementServer.Resp.html("<html><body><p>请先登录</p></body></html>");
        TreeSet<String> days = signedDays(s, user);
        if (days.add(today)) {
            File f = userFile(s, user);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), (String.join("\n", days) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return ReplacementServer.Resp.html("<html><head><meta charset=\"utf-8\"><title>签到</title></head><body><h3>签到成功</h3>"
                + "<p>" + esc(user) + "，你已签到 " + days.size() + " 天</p></body></html>");
    }

    private static ReplacementServer.Resp calendar(ReplacementServer s, String date) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(date.matches("\\d{8}") ? new SimpleDateFormat("yyyyMMdd", Locale.US).parse(date) : new Date());
        JSONArray entries = data(s, "calendar.json").getJSONArray("entries");
        JSONObject e = entries.getJSONObject(c.get(Calendar.DAY_OF_YEAR) % entries.size());
        JSONObject body = new JSONObject(true);
        body.put("title", e.getString("title"));
        body.put("desc", e.getString("desc"));
        body.put("day", String.format(Locale.US, "%02d", c.get(Calendar.DAY_OF_MONTH)));
        body.put("type", e.getString("type"));
        body.put("image", base(s) + "/sign/image?name=calendar.png");
        body.put("url", base(s) + "/sign/book?bookId=" + e.getIntValue("bookId"));
        JSONObject book = new JSONObject(true);
        book.put("image", cover(s, e.getIntValue("bookId")));
        body.put("book", book);
        return ReplacementServer.Resp.ok(body);
    }

    /** The digests starting at the day's one; each valid until the end of the day. */
    private static ReplacementServer.Resp digests(ReplacementServer s) throws Exception {
        JSONArray all = data(s, "digests.json").getJSONArray("digests");
        Calendar c = Calendar.getInstance();
        int first = c.get(Calendar.DAY_OF_YEAR) % all.size();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.size(); i++) {
            JSONObject d = all.getJSONObject((first + i) % all.size());
            JSONObject o = new JSONObject(true);
            o.put("digest", d.getString("digest"));
            o.put("pic", base(s) + "/sign/image?name=" + d.getString("pic"));
            o.put("url", base(s) + "/sign/book?bookId=" + d.getIntValue("bookId"));
            o.put("endTime", c.getTimeInMillis());
            list.add(o);
        }
        JSONObject body = new JSONObject(true);
        body.put("list", list);
        return ReplacementServer.Resp.ok(body);
    }

    private static ReplacementServer.Resp readTime(ReplacementServer s, String user, String today) throws Exception {
        JSONObject body = new JSONObject(true);
        body.put("headCard", data(s, "tips.json").getBooleanValue("headCard"));
        body.put("signDays", signedDays(s, user).size());
        body.put("date", today);
        return ReplacementServer.Resp.ok(body);
    }

    private static ReplacementServer.Resp recBook(ReplacementServer s, String id) throws Exception {
        JSONObject b = book(s, id);
        if (b == null) return ReplacementServer.Resp.fail("no such book");
        JSONObject body = new JSONObject(true);
        body.put("des", b.getString("desc"));
        return ReplacementServer.Resp.ok(body);
    }

    private static ReplacementServer.Resp bookPage(ReplacementServer s, String id) throws Exception {
        JSONObject b = book(s, id);
        if (b == null) return ReplacementServer.Resp.notFound();
        return ReplacementServer.Resp.html("<html><head><meta charset=\"utf-8\"><title>" + esc(b.getString("name"))
                + "</title></head><body><img src=\"" + cover(s, b.getIntValue("id")) + "\"><h3>" + esc(b.getString("name"))
                + "</h3><p>" + esc(b.getString("author")) + "</p><p>" + esc(b.getString("desc")) + "</p><p>￥"
                + b.getString("price") + "</p></body></html>");
    }

    /** The reminders joined with the store's current prices; only for a logged-in user. */
    private static JSONObject priceRemind(ReplacementServer s, String user) throws Exception {
        JSONArray list = new JSONArray();
        if (!user.isEmpty()) {
            for (Object o : data(s, "price_remind.json").getJSONArray("reminders")) {
                JSONObject r = (JSONObject) o;
                JSONObject b = book(s, r.getString("bookId"));
                if (b == null) continue;
                JSONObject item = new JSONObject(true);
                item.put("bookId", b.getIntValue("id"));
                item.put("name", b.getString("name"));
                item.put("cover", cover(s, b.getIntValue("id")));
                item.put("price", b.getDoubleValue("price"));
                item.put("remindPrice", r.getDoubleValue("remindPrice"));
                item.put("url", base(s) + "/sign/book?bookId=" + b.getIntValue("id"));
                list.add(item);
            }
        }
        JSONObject body = new JSONObject(true);
        body.put("list", list);
        return body;
    }

    private static JSONObject book(ReplacementServer s, String id) throws Exception {
        for (Object o : data(s, "books.json").getJSONArray("books")) {
            if (((JSONObject) o).getString("id").equals(id)) return (JSONObject) o;
        }
        return null;
    }

    private static String cover(ReplacementServer s, int bookId) {
        return base(s) + "/sign/cover?type=0&bookId=" + bookId;
    }

    private static ReplacementServer.Resp png(ReplacementServer s, String name) throws Exception {
        byte[] b = name.matches("[a-z0-9_]+\\.png") ? s.readData("sign/" + name) : null;
        return b == null ? ReplacementServer.Resp.notFound() : new ReplacementServer.Resp(200, "image/png", b);
    }

    private static TreeSet<String> signedDays(ReplacementServer s, String user) throws Exception {
        TreeSet<String> days = new TreeSet<>();
        File f = userFile(s, user);
        if (!user.isEmpty() && f.isFile()) {
            for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) if (!l.isEmpty()) days.add(l);
        }
        return days;
    }

    private static File userFile(ReplacementServer s, String user) {
        return new File(s.stateDir(), "sign/" + Integer.toHexString(user.hashCode()) + "_" + user.replaceAll("[^A-Za-z0-9]", "") + ".txt");
    }

    private static JSONObject data(ReplacementServer s, String name) throws Exception {
        return JSON.parseObject(new String(s.readData("sign/" + name), StandardCharsets.UTF_8));
    }

    private static String base(ReplacementServer s) {
        return "http://127.0.0.1:" + s.port();
    }

    private static String day(Date d) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(d);
    }

    private static String esc(String t) {
        return t == null ? "" : t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
