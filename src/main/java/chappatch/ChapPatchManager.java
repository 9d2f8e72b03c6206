/*
 * Holds one store book's chapter patch pages fetched from the server, and turns a page into a
 * layout-core footer item on request. load fetches through ChapPatchRequest and replaces both the
 * page map and the chapter range. getPatchItem reads them and fills the ${adv} slot from the
 * ChapAdvData set last. The fields are volatile or a concurrent map because the network callback
 * writes them while other threads ask for items.
 */
package chappatch;

import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.chapadv.ChapAdvData;
import com.torbedor.iReader.tools.TemplateUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A store book's chapter patches: pages after chapters start..end (zero-based); ${adv} takes the chapter's ad. */
public class ChapPatchManager {
    private final String bookId;
    /**
     * Maps a chapter index to its page HTML; the keys are the item object's string keys parsed as
     * ints.
     */
    private final Map<Integer, String> pages = new ConcurrentHashMap<>();
    private volatile int start = -1;
    private volatile int end = -1;
    private volatile boolean loaded;
    private ChapAdvData advData;

    public ChapPatchManager(String bookId) {
        this.bookId = bookId;
    }

    public void load(boolean isFirstLoad, final ChapPatchRequest.ChapPatchCallback callback) {
        // A first load after a successful one reuses the cached pages; a load that is not first
        // always fetches again.
        if (isFirstLoad && loaded) {
            if (callback != null) callback.onPatchLoaded(hasPatch());
            return;
        }
        ChapPatchRequest.get(URL.URL_READING_CHAP_PATCH + bookId, body -> {
            JSONObject o = (JSONObject) body;
            // Cleared before refilling, so a page the server drops disappears. A non-numeric key
            // throws here; ChapPatchRequest's listener catches and logs it, and the callback is
            // then not called.
            pages.clear();
            for (Map.Entry<String, Object> p : o.getJSONObject("items").entrySet()) {
                pages.put(Integer.parseInt(p.getKey()), String.valueOf(p.getValue()));
            }
            start = o.getIntValue("start");
            end = o.getIntValue("end");
            loaded = true;
            if (callback != null) callback.onPatchLoaded(hasPatch());
        });
    }

    public void setChapAdvData(ChapAdvData data) {
        advData = data;
    }

    public JNIChapterPatchItem getPatchItem(int chapterIndex) {
        // Example: with start 2 and end 5, chapter 6 gets null even if the map holds a page for
        // it, and chapter 3 with no page also gets null.
        String html = chapterIndex < start || chapterIndex > end ? null : pages.get(chapterIndex);
        if (html == null) return null;
        ChapAdvData adv = advData;
        // advData is read once into a local; with no ad data the slot becomes empty text.
        html = TemplateUtil.fillTemplate(html, Collections.singletonMap("adv", adv == null ? "" : adv.toHtml(0)));
        return new JNIChapterPatchItem(String.valueOf(chapterIndex), "chap_patch", html.getBytes(StandardCharsets.UTF_8));
    }

    public int getPatchStart() {
        return start;
    }

    public int getPatchEnd() {
        return end;
    }

    public boolean hasPatch() {
        return !pages.isEmpty();
    }
}
