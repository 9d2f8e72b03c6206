/*
 * Shows the price-reminder books fetched from the server on a screen built in code: a title above
 * a ListView. onCreateView builds the views and starts load. The HTTP callback in load parses the
 * JSON with parse, then posts the swap of the shared books list and the adapter refresh through
 * the fragment's handler. The adapter binds each JSONObject to a recycled PriceRemindItem, loads
 * its cover through VolleyLoader and reports each book's exposure once. Clicks on a row or on its
 * pay button both go through openBook, which records the click and launches the book's URL.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.Entrance.EntranceLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.ReadingEventTracker;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.view.PriceRemindItem;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.tools.BitmapUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The user's price-reminder books from the server, one PriceRemindItem a row; a row or its pay button opens the book's page. */
public class PriceRemindFragment extends BaseFragment<Object> {
    /**
     * Rows in display order; changed only in the runnable posted by load, and read by the adapter.
     */
    private final List<JSONObject> books = new ArrayList<>();
    /**
     * Ids of books already reported as shown, so a row scrolled back into view adds no second
     * exposure event; it lasts as long as this fragment instance.
     */
    private final Set<String> exposed = new HashSet<>();
    private ListView listView;

    /** Opens the page on the activity's cover stack when the URL is the price-reminder page; false otherwise. */
    public static boolean open(Activity activity, String url) {
        // A prefix match, so the page URL followed by query parameters still opens the fragment.
        if (url == null || !url.startsWith(URL.URL_PRICE_REMIND_PAGE)) return false;
        ((ActivityBookShelf) activity).getCoverFragmentManager().startFragment(new PriceRemindFragment());
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xffffffff);
        TextView title = new TextView(getActivity());
        title.setText("\u964d\u4ef7\u63d0\u9192");
        title.setTextSize(18);
        title.setPadding(Util.dipToPixel2(16), Util.dipToPixel2(12), 0, Util.dipToPixel2(12));
        root.addView(title);
        listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        // Height 0 with weight 1 lets the list fill the space left under the title.
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Loading starts every time the view is created, so a recreated view fetches the list
        // again.
        load();
        return root;
    }

    private void load() {
        HttpChannel channel = new HttpChannel();
        channel.setHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int msg, Object obj) {
                // Any other event, or a payload that is not a String, leaves the current list
                // unchanged.
                if (msg != 5 || !(obj instanceof String)) return;
                // Parsing runs in the callback before the post, so only the list swap runs on the
                // handler.
                final List<JSONObject> list = parse((String) obj);
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing, refilling and notifyDataSetChanged run in one runnable, so the
                        // adapter's count and its data stay in step.
                        books.clear();
                        books.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        channel.request(URL.appendURLParam(URL.URL_PRICE_REMIND_LIST), 2, 1);
    }

    /**
     * Returns the objects under body.list when the top-level code is 0. A non-zero code, a missing
     * body or list, or malformed JSON gives an empty list, never null. For example,
     * {"code":0,"body":{"list":[{...},{...}]}} gives two entries.
     */
    static List<JSONObject> parse(String json) {
        List<JSONObject> list = new ArrayList<>();
        try {
            JSONObject root = JSON.parseObject(json);
            JSONObject body = root == null || root.getIntValue("code") != 0 ? null : root.getJSONObject("body");
            JSONArray arr = body == null ? null : body.getJSONArray("list");
            for (int i = 0; arr != null && i < arr.size(); i++) list.add(arr.getJSONObject(i));
        } catch (Exception e) {
            // Clearing drops any entries added before a failure partway through, so a partial list
            // is never returned.
            list.clear();
        }
        return list;
    }

    private void openBook(JSONObject book, String type) {
        // The type records which view was tapped: "bk" for the row and "btn" for the pay button.
        ReadingEventTracker.clickReducePrice(type, book.getString("bookId"), book.getString("name"));
        EntranceLauncher.startUrl(URL.appendURLParam(book.getString("url")), "");
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return books.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only if it is a PriceRemindItem; otherwise a new one is
            // made.
            final PriceRemindItem item = convertView instanceof PriceRemindItem ? (PriceRemindItem) convertView : new PriceRemindItem(parent.getContext());
            final JSONObject book = books.get(position);
            String id = book.getString("bookId");
            item.nameView.setText(book.getString("name"));
            item.curPriceView.setText("\u73b0\u4ef7 \uffe5" + book.getString("price"));
            item.remindPriceView.setText("\u63d0\u9192\u4ef7 \uffe5" + book.getString("remindPrice"));
            final String cover = book.getString("cover");
            // The old cover is cleared at once, so a reused row doesn't show the previous book's
            // image while the new one loads.
            item.coverView.setImageBitmap(null);
            // The tag holds the cover URL this row now wants; the response check below compares
            // against it.
            item.coverView.setTag(cover);
            VolleyLoader.getInstance().get(cover, FileDownloadConfig.getDownloadFullIconPath(cover), new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // A recycled row may have been rebound to another book before this load
                    // finishes; the tag check drops such late results, and a recycled bitmap is
                    // never set.
                    if (!BitmapUtils.isRecycle(response.mBitmap) && cover.equals(item.coverView.getTag())) {
                        item.coverView.setImageBitmap(response.mBitmap);
                    }
                }
            });
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBook(book, "bk");
                }
            });
            item.payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBook(book, "btn");
                }
            });
            // add returns true only the first time an id is seen, so the exposure event fires once
            // per book.
            if (exposed.add(id)) ReadingEventTracker.showReducePriceBook(id, book.getString("name"));
            return item;
        }
    };
}
