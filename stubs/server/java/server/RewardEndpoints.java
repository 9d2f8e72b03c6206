package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Reward videos' backend. /reward/report grants the gift of a watched video for a position, counting each user's
 * views per position and day (state/reward/views.properties); past the position's daily views it answers code 33707.
 * /reward/config gives a book's reward configs (local book: type 3, store book: types 1 and 2) with the views left
 * today. Data: data/reward/positions.json (per position: daily views, gift; per config type its settings).
 */
public class RewardEndpoints {
    static final int CODE_NO_MORE_VIDEOS = 33707;

    static void register(final ReplacementServer s) {
        s.route("/reward/", req -> {
            switch (req.path.substring("/reward/".length())) {
                case "report": return report(s, req);
                case "config": return config(s, req.param("usr", ""), req.param("bookId", "0"));
                default: return ReplacementServer.Resp.notFound();
            }
        });
    }

    private static synchronized ReplacementServer.Resp report(ReplacementServer s, ReplacementServer.Req req) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        ReplacementServer.parse(new String(req.body, StandardCharsets.UTF_8), form);
        if (!sign(form).equals(form.get("sign"))) {
            return ReplacementServer.Resp.answer(1, "签名错误", null);
        }
        String user = form.getOrDefault("usr", "");
        String position = form.getOrDefault("position", "");
        JSONObject p = positions(s).getJSONObject(position);
        JSONObject body = new JSONObject(true);
        if (p == null) {
            body.put("isSendGift", false);
            return ReplacementServer.Resp.answer(0, "该位置没有奖励", body);
        }
        Properties views = views(s);
        String key = user + "|" + today() + "|" + position;
        int used = Integer.parseInt(views.getProperty(key, "0"));
        int daily = p.getIntValue("dailyViews");
        if (used >= daily) {
            return ReplacementServer.Resp.answer(CODE_NO_MORE_VIDEOS, "今日视频次数已用完（每天" + daily + "次），明天再来吧", null);
        }
        views.setProperty(key, String.valueOf(used + 1));
        try (FileOutputStream out = new FileOutputStream(viewsFile(s))) {
            views.store(out, null);
        }
        String type = p.getString("giftType");
        body.put("isSendGift", true);
        body.put("giftType", type);
        body.put("giftAmount", p.getIntValue("giftAmount"));
        body.put("chapterAmount", p.getIntValue("chapterAmount"));
        body.put("noAdTimeAmount", p.getIntValue("noAdTimeAmount"));
        body.put("remainViewCount", daily - used - 1);
        String gift = "voucher".equals(type) ? p.getIntValue("giftAmount") + "张礼券"
                : "chapter".equals(type) ? p.getIntValue("chapterAmount") + "章免费阅读"
                : p.getIntValue("noAdTimeAmount") / 60 + "分钟免广告";
        return ReplacementServer.Resp.answer(0, "奖励已到账：" + gift + "，今日还可看" + (daily - used - 1) + "次", body);
    }

    private static synchronized ReplacementServer.Resp config(ReplacementServer s, String user, String bookId) throws Exception {
        JSONObject positions = positions(s);
        Properties views = views(s);
        boolean local = bookId.isEmpty() || "0".equals(bookId);
        JSONArray configs = new JSONArray();
        for (String position : positions.keySet()) {
            JSONObject p = positions.getJSONObject(position);
            int type = p.getIntValue("type");
            if (type == 0 || local != (type == 3)) continue;
            JSONObject c = new JSONObject(true);
            c.put("type", type);
            c.put("position", position);
            for (String k : new String[]{"title", "text", "freeSeconds", "maxShowCount", "intervalSeconds", "minChapter", "frequency"}) {
                c.put(k, p.get(k));
            }
            c.put("maxPerDay", p.getIntValue("dailyViews"));
            c.put("maxCount", viewsLeft(views, p, user, position));
            configs.add(c);
        }
        JSONObject body = new JSONObject(true);
        body.put("bookId", bookId);
        body.put("configs", configs);
        return ReplacementServer.Resp.answer(0, "", body);
    }

    /** The position's daily views less the user's views today. */
    static synchronized int viewsLeft(ReplacementServer s, String user, String position) throws Exception {
        return viewsLeft(views(s), positions(s).getJSONObject(position), user, position);
    }

    private static int viewsLeft(Properties views, JSONObject p, String user, String position) {
        int used = Integer.parseInt(views.getProperty(user + "|" + today() + "|" + position, "0"));
        return Math.max(0, p.getIntValue("dailyViews") - used);
    }

    /** The app's request signature: MD5 of "k=v&..." over the signed (form) parameters sorted by name, sign left out. */
    private static String sign(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if ("sign".equals(e.getKey())) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, md5));
    }

    private static JSONObject positions(ReplacementServer s) throws Exception {
        return JSON.parseObject(new String(s.readData("reward/positions.json"), StandardCharsets.UTF_8));
    }

    private static File viewsFile(ReplacementServer s) {
        File dir = new File(s.stateDir(), "reward");
        dir.mkdirs();
        return new File(dir, "views.properties");
    }

    private static Properties views(ReplacementServer s) throws Exception {
        Properties p = new Properties();
        File f = viewsFile(s);
        if (f.isFile()) {
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }
}
