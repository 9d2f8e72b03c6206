/*
 * Fetches a book's chapter footers in batches and hands them to the reader as patch items. load
 * asks the server for footers from a given chapter on, merges the answer into the map and
 * refreshes the open book view. onShown starts a new load when the reader goes below the lowest
 * chapter requested so far. It also reports an exposure for any shown chapter that has a footer.
 */
package footer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.Util;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import chappatch.ChapPatchRequest;

/** A store book's server footers per (one-based) chapter; the server sends those from a chapter on. */
public class FooterManager {
    private final String bookId;
    private final Map<Integer, String> footers = new ConcurrentHashMap<>();
    /**
     * Lowest chapter requested so far; MAX_VALUE means nothing has been requested.
     */
    private volatile int loadedFrom = Integer.MAX_VALUE;

    public FooterManager(String bookId) {
        this.bookId = bookId;
    }

    public void load(int chapter) {
        // Lowered before the answer arrives, so onShown doesn't request the same range again; for
        // example, loads from 10 and then 5 leave 5.
        loadedFrom = Math.min(loadedFrom, chapter);
        ChapPatchRequest.get(URL.URL_READING_FOOTER + bookId + "&chapter=" + chapter, body -> {
            for (Object item : (JSONArray) body) {
                JSONObject f = (JSONObject) item;
                footers.put(f.getIntValue("chapter"), f.getString("html"));
            }
            BookBrowserFragment.refreshShowing();
        });
    }

    public JNIChapterPatchItem getFooterItem(int chapter) {
        String html = footers.get(chapter);
        return html == null ? null : new JNIChapterPatchItem(String.valueOf(chapter), "footer", html.getBytes(StandardCharsets.UTF_8));
    }

    public void onShown(int chapter) {
        if (chapter < loadedFrom) load(chapter);
        // Chapters without a footer report no exposure.
        if (!footers.containsKey(chapter)) return;
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_key = bookId;
        data.cli_res_type = "expose";
        data.block_type = "footer";
        data.block_pos = String.valueOf(chapter);
        Util.showEvent(data);
    }

    public void refresh(int chapter) {
        // Drops all footers and the loaded range, then loads again from chapter.
        footers.clear();
        loadedFrom = Integer.MAX_VALUE;
        load(chapter);
    }
}
