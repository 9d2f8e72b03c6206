package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

/** The reader's backend from data/reading/store.json: store books, footers, patches, ads, recommendations, link pages. */
public class ReadingEndpoints {

    static void register(final ReplacementServer s) {
        s.route("/reading/", req -> {
            JSONObject store = JSON.parseObject(new String(s.readData("reading/store.json"), StandardCharsets.UTF_8));
            String name = req.path.substring("/reading/".length());
            if ("local_rec".equals(name)) return ReplacementServer.Resp.ok(recommend(s, store, req.param("name", "")));
            if ("tag".equals(name)) return tagPage(store, req.param("tag", ""));
            JSONObject book = find(store, req.param("bookId", ""));
            if ("bbs".equals(name)) {
                String title = book == null ? "本地书" : "《" + book.getString("title") + "》";
                return page("书友圈", "和书友一起聊聊" + title);
            }
            if (book == null) return ReplacementServer.Resp.notFound();
            switch (name) {
                case "download": return ReplacementServer.Resp.ok(download(s, book));
                case "footer": return ReplacementServer.Resp.ok(footers(book, Integer.parseInt(req.param("chapter", "1"))));
                case "chap_patch": return ReplacementServer.Resp.ok(book.getJSONObject("patch"));
                case "chap_adv": return ReplacementServer.Resp.ok(ad(s, store, Integer.parseInt(req.param("chapter", "1"))));
                case "detail": return page(book.getString("title"), book.getString("author") + "：" + book.getString("desc"));
                case "more":
                    StringBuilder others = new StringBuilder();
                    for (Object o : store.getJSONArray("books")) {
                        if (o != book) others.append("《").append(((JSONObject) o).getString("title")).append("》");
                    }
                    return page("与《" + book.getString("title") + "》相似的书", others.toString());
                default: return ReplacementServer.Resp.notFound();
            }
        });
    }

    private static JSONObject find(JSONObject store, String id) {
        for (Object o : store.getJSONArray("books")) {
            if (String.valueOf(((JSONObject) o).getIntValue("id")).equals(id)) return (JSONObject) o;
        }
        return null;
    }

    private static ReplacementServer.Resp tagPage(JSONObject store, String tag) {
        String name = tag;
        StringBuilder books = new StringBuilder();
        for (Object o : store.getJSONArray("books")) {
            for (Object t : ((JSONObject) o).getJSONArray("tags")) {
                if (!tag.equals(((JSONObject) t).getString("id"))) continue;
                name = ((JSONObject) t).getString("title");
                books.append("《").append(((JSONObject) o).getString("title")).append("》");
            }
        }
        return page("标签：" + name, books.toString());
    }

    private static JSONObject download(ReplacementServer s, JSONObject book) throws Exception {
        JSONObject o = new JSONObject(true);
        o.put("name", book.getString("title"));
        o.put("fine", book.getBooleanValue("fine"));
        o.put("content", new String(s.readData("reading/" + book.getString("file")), StandardCharsets.UTF_8));
        return o;
    }

    private static JSONArray footers(JSONObject book, int from) {
        JSONArray list = new JSONArray();
        JSONObject all = book.getJSONObject("footers");
        for (String chapter : all.keySet()) {
            if (Integer.parseInt(chapter) < from) continue;
            JSONObject f = new JSONObject(true);
            f.put("chapter", Integer.parseInt(chapter));
            f.put("html", all.getString(chapter));
            list.add(f);
        }
        return list;
    }

    private static JSONObject ad(ReplacementServer s, JSONObject store, int chapter) {
        int every = store.getIntValue("adEvery");
        JSONArray ads = store.getJSONArray("ads");
        if (every <= 0 || chapter % every != 0 || ads.isEmpty()) return null;
        JSONObject a = ads.getJSONObject((chapter / every - 1) % ads.size());
        JSONObject o = new JSONObject(true);
        o.put("chapter", chapter);
        o.put("title", a.getString("title"));
        o.put("text", a.getString("text"));
        o.put("url", base(s) + "/reading/detail?bookId=" + a.getIntValue("bookId"));
        return o;
    }

    private static JSONObject recommend(ReplacementServer s, JSONObject store, String localName) {
        JSONArray books = new JSONArray();
        for (Object o : store.getJSONArray("books")) {
            JSONObject b = (JSONObject) o;
            if (b.getString("title").equals(localName)) continue;
            int id = b.getIntValue("id");
            JSONObject r = new JSONObject(true);
            r.put("id", id);
            for (String k : new String[]{"title", "author", "desc", "status", "class"}) r.put(k, b.get(k));
            r.put("urlCover", ImageEndpoints.url(s, "gen/60x80.png") + "?bookId=" + id);
            r.put("urlMore", base(s) + "/reading/more?from=chapter_end");
            r.put("urlDetail", base(s) + "/reading/detail?bookId=" + id);
            JSONArray tags = new JSONArray();
            for (Object t : b.getJSONArray("tags")) {
                JSONObject tag = (JSONObject) ((JSONObject) t).clone();
                tag.put("url", base(s) + "/reading/tag?tag=" + tag.getString("id"));
                tags.add(tag);
            }
            r.put("tags", tags);
            books.add(r);
        }
        JSONObject o = new JSONObject(true);
        o.put("chapterInterval", store.getIntValue("chapterInterval"));
        o.put("books", books);
        return o;
    }

    private static String base(ReplacementServer s) {
        return "http://127.0.0.1:" + s.port();
    }

    private static ReplacementServer.Resp page(String title, String text) {
        return ReplacementServer.Resp.html("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3><p>" + text + "</p></body></html>");
    }
}
