package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Free mode: /free/info (the user's mode, switch privilege, detail page, popup offer while not in free
 * mode, ad-free privilege), /free/switch?mode=0|1 (keeps the user's mode in the state folder) and
 * /free/detail (the detail page; in free mode with a link to the switch with mode 0). Settings from
 * data/free/config.json.
 */
public class FreeModeEndpoints {

    static void register(final ReplacementServer s) {
        s.route("/free/info", req -> ReplacementServer.Resp.ok(info(s, user(req))));
        s.route("/free/switch", req -> {
            String user = user(req);
            String mode = req.param("mode", "");
            if (!mode.equals("0") && !mode.equals("1")) {
                return ReplacementServer.Resp.json("{\"code\":1,\"msg\":\"未知的模式\",\"body\":null}");
            }
            if (config(s).getBooleanValue("freeModeOpen")) {
                synchronized (FreeModeEndpoints.class) {
                    Properties modes = modes(s);
                    modes.setProperty(user, mode);
                    try (OutputStream out = new FileOutputStream(modesFile(s))) {
                        modes.store(out, null);
                    }
                }
            }
            return ReplacementServer.Resp.ok(info(s, user));
        });
        s.route("/free/detail", req -> ReplacementServer.Resp.html("<html><head><meta charset=\"utf-8\"><title>免费模式</title></head>"
                + "<body><h3>免费模式</h3><p>开启后全站书籍免费阅读，章节间会展示广告。</p><p>当前："
                + ("1".equals(modes(s).getProperty(user(req))) ? "免费模式</p><p><a href=\"/free/switch?mode=0&amp;usr="
                + URLEncoder.encode(user(req), "UTF-8") + "\">退出免费模式</a>" : "普通模式") + "</p></body></html>"));
    }

    private static String user(ReplacementServer.Req req) {
        String u = req.param("usr", "");
        return u.isEmpty() || u.equals("null") ? "guest" : u;
    }

    private static JSONObject info(ReplacementServer s, String user) throws IOException {
        JSONObject config = config(s);
        int mode = "1".equals(modes(s).getProperty(user)) ? 1 : 0;
        JSONObject body = new JSONObject(true);
        body.put("mode", mode);
        body.put("privilegeState", config.getBooleanValue("freeModeOpen") ? 1 : 0);
        body.put("detailUrl", "http://127.0.0.1:" + s.port() + "/free/detail");
        JSONObject popup = config.getJSONObject("popup");
        if (mode == 0 && popup != null) {
            JSONObject p = new JSONObject(true);
            p.put("id", popup.getString("id"));
            p.put("image", ImageEndpoints.url(s, popup.getString("image")));
            body.put("popup", p);
        }
        JSONArray adFree = config.getJSONArray("adFreeUsers");
        body.put("adFree", adFree != null && adFree.contains(user));
        return body;
    }

    private static JSONObject config(ReplacementServer s) throws IOException {
        byte[] b = s.readData("free/config.json");
        return b == null ? new JSONObject() : JSON.parseObject(new String(b, StandardCharsets.UTF_8));
    }

    private static File modesFile(ReplacementServer s) {
        return new File(s.stateDir(), "free_modes.properties");
    }

    private static synchronized Properties modes(ReplacementServer s) throws IOException {
        Properties p = new Properties();
        File f = modesFile(s);
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }
}
