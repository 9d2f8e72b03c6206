package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The web pages of the main tabs and their details, built from data/page/pages.json and the request:
 * /page/tab?name=bookstore|listen|cartoon|category|me[&channel=id] (a tab page listing its books; the bookstore
 * by channel, "me" for the user in usr), /page/detail?id= (one book), and the discover page the app opens at
 * /zybook3/app/app.php.
 */
public class PageEndpoints {

    static void register(final ReplacementServer s) {
        s.route("/page/tab", req -> tab(s, req.param("name", ""), req));
        s.route("/zybook3/app/app.php", req -> tab(s, "discover", req));
        s.route("/page/detail", req -> {
            JSONObject book = data(s).getJSONObject("books").getJSONObject(req.param("id", ""));
            if (book == null) return ReplacementServer.Resp.notFound();
            return ReplacementServer.Resp.html(page(book.getString("name"), "<p>作者：" + esc(book.getString("author"))
                    + "</p><p>" + esc(book.getString("desc")) + "</p>"));
        });
    }

    private static ReplacementServer.Resp tab(ReplacementServer s, String name, ReplacementServer.Req req) throws Exception {
        JSONObject data = data(s);
        JSONObject tab = data.getJSONObject("pages").getJSONObject(name);
        if (tab == null) return ReplacementServer.Resp.notFound();
        StringBuilder body = new StringBuilder();
        JSONArray books = tab.getJSONArray("books");
        JSONArray channels = tab.getJSONArray("channels");
        if (channels != null) {
            JSONObject channel = channels.getJSONObject(0);
            for (int i = 0; i < channels.size(); i++) {
                JSONObject c = channels.getJSONObject(i);
                if (String.valueOf(c.getIntValue("id")).equals(req.param("channel"))) channel = c;
                body.append("<a class=\"channel\" href=\"/page/tab?name=").append(name).append("&channel=")
                        .append(c.getIntValue("id")).append("\">").append(esc(c.getString("name"))).append("</a> ");
            }
            body.append("<h4 id=\"channel\">").append(esc(channel.getString("name"))).append("</h4>");
            books = channel.getJSONArray("books");
        }
        if ("me".equals(name)) {
            String user = req.param("usr", "");
            body.append("<p id=\"user\">").append(user.isEmpty() || "null".equals(user) ? "未登录" : esc(user)).append("</p>");
        }
        body.append("<ul>");
        for (int i = 0; i < books.size(); i++) {
            String id = books.getString(i);
            JSONObject book = data.getJSONObject("books").getJSONObject(id);
            body.append("<li><a href=\"/page/detail?id=").append(id).append("\">").append(esc(book.getString("name")))
                    .append("</a> ").append(esc(book.getString("author"))).append("</li>");
        }
        body.append("</ul>");
        return ReplacementServer.Resp.html(page(tab.getString("title"), body.toString()));
    }

    private static JSONObject data(ReplacementServer s) throws Exception {
        return JSON.parseObject(new String(s.readData("page/pages.json"), StandardCharsets.UTF_8));
    }

    private static String page(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>" + esc(title)
                + "</h3>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
