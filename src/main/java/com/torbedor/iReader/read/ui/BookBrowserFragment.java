/*
 * Shows a book inside the bookshelf activity's cover fragment stack. openStoreBook downloads a
 * store book into a text file before calling openFile. onCreateView builds a button bar and a
 * ReaderView, creates the book and opens it on a background thread, after which the book reports
 * back through handler messages 400, 401 and 402. Once opened, a web-page book loads its URL,
 * while a core book fetches footer, ad, reward and recommendation data and renders chapters to
 * HTML in showChapter; in-page links use custom schemes handled by handleUrl. sShowing points at
 * the opened instance so refreshShowing can re-render its current chapter when late data arrive.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.DB.BookItem;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.Platform.Collection.behavior.ReadingEventTracker;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.business.rewardVideo.RewardVideoManager;
import com.torbedor.iReader.business.rewardVideo.RewardVideoManager2;
import com.torbedor.iReader.chaprec.ChapterRec;
import com.torbedor.iReader.chaprec.ChapterRecommendCard;
import com.torbedor.iReader.free.FreeModeManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.dync.DyncPluginNavigator;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookFactory;
import com.torbedor.iReader.read.Book.BookProperty;
import com.torbedor.iReader.read.Book.ChapterPatchBook;
import com.torbedor.iReader.read.Book.ChmBook;
import com.torbedor.iReader.read.Core.Class.ReadPosition;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import adconfig.AdPositionConfig;
import chappatch.ChapPatchRequest;
import chm.ChmChapter;
import localserver.LocalServer;

/** The reader on the cover stack: a CHM book's pages from the local server, a core book's chapters with footers. */
public class BookBrowserFragment extends BaseFragment<Object> {
    /**
     * Ad position key used both for the footer ad view and for its chapter interval.
     */
    private static final String AD_FOOTER_POSITION = "CHAPTER_FOOTER";
    private static final String LINK_REWARD = "iReaderReward://";
    private static final String LINK_JUMP = "iReaderJump://";
    private static final String LINK_CHAP_REC = "iReaderChapRec://";
    private static final String LINK_ADD_SHELF = "iReaderAddShelf://";
    private static final String LINK_STORE = "iReaderStore://";
    /**
     * Put into the head of every chapter page: initialize scrolls 1 px every 60 ms and sc stops
     * it. toggleAutoScroll calls both by name.
     */
    private static final String SCROLL_JS = "<script>var timer;function initialize(){timer=setInterval(function(){"
            + "window.scrollBy(0,1)},60)}function sc(){clearInterval(timer)}</script>";
    /**
     * Set in onOpened and cleared in onDestroy only while it still points at this instance.
     */
    private static volatile BookBrowserFragment sShowing;

    public BaseBook book;
    /**
     * Only set for ChapterPatchBook books and null for the rest, so the chapter rendering paths
     * apply to core books alone.
     */
    public core core;
    public ChapterRecommendCard chapterRecommendCard = new ChapterRecommendCard();
    public ReaderView readerView;
    private String file;
    private BookProperty property;
    /**
     * Scroll offsets {x, y} waiting for the next finished page; applied once, then cleared.
     */
    private float[] pendingScroll;

    public static void open(Activity activity, BookItem book) {
        // A non-zero store id means the book is downloaded first; 0 means a local file.
        if (book.mBookID != 0) openStoreBook(activity, book.mBookID);
        else openFile(activity, book.mFile, null);
    }

    public static BookBrowserFragment openFile(Activity activity, String file, BookProperty property) {
        // Returns null and opens nothing unless called from the bookshelf activity with a file.
        if (!(activity instanceof ActivityBookShelf) || file == null) return null;
        BookBrowserFragment f = new BookBrowserFragment();
        f.file = file;
        f.property = property;
        ((ActivityBookShelf) activity).getCoverFragmentManager().startFragment(f);
        return f;
    }

    public static void openStoreBook(final Activity activity, final int bookId) {
        // Writes the answer's content as UTF-8 to the id's file (e.g. id 42 goes to the chapter
        // dir plus 42.txt), then opens it on the current handler. A write failure is logged and
        // nothing opens.
        ChapPatchRequest.get(URL.URL_READING_DOWNLOAD + bookId, body -> {
            JSONObject o = (JSONObject) body;
            String path = storeBookFile(bookId);
            try {
                Files.write(Paths.get(path), o.getString("content").getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                LOG.e(e);
                return;
            }
            BookProperty p = new BookProperty(bookId, o.getString("name"), o.getBooleanValue("fine"));
            APP.getCurrHandler().post(() -> openFile(activity, path, p));
        });
    }

    private static String storeBookFile(int bookId) {
        return PATH.getChapDir() + bookId + ".txt";
    }

    public static void refreshShowing() {
        // Does nothing when no book is showing or the showing book has no core, as with web-page
        // books.
        APP.getCurrHandler().post(() -> {
            BookBrowserFragment f = sShowing;
            if (f != null && f.core != null) f.showChapter(f.core.getCurrentChapter());
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(ctx);
        addButton(bar, "目录", v -> showChapterList());
        addButton(bar, "书签", v -> toggleBookMark());
        addButton(bar, "自动滚动", v -> toggleAutoScroll());
        root.addView(bar);
        readerView = new ReaderView(ctx);
        readerView.getSettings().setJavaScriptEnabled(true);
        readerView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Cleared after the first finished page so later chapter loads are not scrolled
                // again.
                if (pendingScroll != null) view.scrollTo((int) pendingScroll[0], (int) pendingScroll[1]);
                pendingScroll = null;
            }
        });
        root.addView(readerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The handler is set before open runs in the background, so the open result messages reach
        // handleMessage.
        book = BookFactory.createBook(file, property);
        book.setHandler(getHandler());
        if (book instanceof ChapterPatchBook) {
            ((ChapterPatchBook) book).setBookBrowser(this);
            core = ((AbstractBook) book).getLayoutCore();
        }
        // Opening runs off the main thread; its outcome comes back only as handler messages.
        ThreadPoolHelper.runInBackground(book::open);
        return root;
    }

    private static void addButton(LinearLayout bar, String text, View.OnClickListener l) {
        Button b = new Button(bar.getContext());
        b.setText(text);
        b.setOnClickListener(l);
        bar.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 400:
                APP.showProgressDialog("正在打开…");
                return true;
            case 401:
                APP.hideProgressDialog();
                onOpened(msg);
                return true;
            case 402:
                APP.hideProgressDialog();
                APP.showToast("无法打开这本书");
                if (getCoverFragmentManager() != null) getCoverFragmentManager().finishFragment(this);
                return true;
            default:
                return super.handleMessage(msg);
        }
    }

    private void onOpened(Message msg) {
        sShowing = this;
        if (book.bookItem.mID == -1) DBAdapter.getInstance().insertBook(book.bookItem); // opened: on the shelf
        // A ReadPosition in obj marks a web-page book; otherwise arg1 carries the chapter index to
        // show.
        ReadPosition pos = msg.obj instanceof ReadPosition ? (ReadPosition) msg.obj : null;
        // Without a position, the offsets last saved in the book item are restored.
        pendingScroll = pos != null ? new float[]{pos.offsetX, pos.offsetY}
                : new float[]{book.bookItem.mReadOffsetX, book.bookItem.mReadOffsetY};
        if (pos != null) {
            readerView.loadUrl(pos.url);
            return;
        }
        ChapterPatchBook b = (ChapterPatchBook) book;
        loadRewardConfig();
        // Store books fetch footer, chapter ad and patch data, while local books fetch
        // recommendations by name instead. Both callbacks end in refreshShowing, which re-renders
        // the chapter first shown below.
        if (book.bookItem.mBookID != 0) {
            b.prepareFooter();
            b.prepareChapAdv();
            b.prepareChapPatch(true, hasPatch -> refreshShowing());
        } else {
            ChapPatchRequest.get(URL.URL_READING_LOCAL_REC + Uri.encode(book.bookItem.mName), body -> {
                ChapterRec.LocalBookRecommendBean rec = ((JSONObject) body).toJavaObject(ChapterRec.LocalBookRecommendBean.class);
                // Covers are cached ahead so the recommendation card can show them.
                for (ChapterRec.LocalBookRecommendBean.BooksBean r : rec.getBooks()) {
                    ChapterRecommendCard.downloadImage(r.getUrlCover(), ChapterRecommendCard.getCoverCachePath(r.getUrlCover()));
                }
                chapterRecommendCard.localRecommend = rec;
                refreshShowing();
            });
        }
        showChapter(msg.arg1);
    }

    private void loadRewardConfig() {
        ChapPatchRequest.get(URL.URL_REWARD_CONFIG + "?bookId=" + book.bookItem.mBookID, body -> APP.getCurrHandler().post(() -> {
            RewardVideoManager m = RewardVideoManager.getInstance();
            // Types 1 to 3 are cleared first so a type missing from the answer keeps no stale
            // config.
            for (int type = 1; type <= 3; type++) m.clearConfig(type);
            for (Object o : ((JSONObject) body).getJSONArray("configs")) {
                JSONObject c = (JSONObject) o;
                m.setConfig(c.getIntValue("type"), c.getString("title"), c.getString("text"), c.getIntValue("maxCount"),
                        c.getIntValue("freeSeconds"), c.getIntValue("maxShowCount"), c.getIntValue("maxPerDay"),
                        c.getIntValue("intervalSeconds"), c.getIntValue("minChapter"), c.getIntValue("frequency"));
            }
            refreshShowing();
        }));
    }

    public void showChapter(int i) {
        String html = core.layoutChapter(i);
        // A null layout leaves the current page and the footer state untouched.
        if (html == null) return;
        String nav = "<p>" + (i > 0 ? "<a href=\"" + LINK_JUMP + (i - 1) + "\">上一章</a> " : "")
                + (i + 1 < core.getChapterCount() ? "<a href=\"" + LINK_JUMP + (i + 1) + "\">下一章</a>" : "") + "</p>";
        // The cover directory base URL lets relative resources in the chapter HTML resolve from
        // it.
        readerView.loadDataWithBaseURL("file://" + PATH.getCoverDir(), "<html><head><meta charset=\"utf-8\">" + SCROLL_JS
                + "</head><body>" + html + nav + "</body></html>", "text/html", "utf-8", null);
        ChapterPatchBook b = (ChapterPatchBook) book;
        b.onChapterLoaded(html);
        // The footer is told the 1-based chapter number.
        b.onFooterShown(i + 1);
    }

    /**
     * True when an app scheme was handled; false lets the WebView load the URL itself.
     */
    boolean handleUrl(String url) {
        if (is(url, LINK_JUMP)) {
            showChapter(Integer.parseInt(url.substring(LINK_JUMP.length())));
        } else if (is(url, LINK_CHAP_REC)) {
            openRecommendLink(url);
        } else if (is(url, LINK_ADD_SHELF)) {
            addRecommendToShelf(Integer.parseInt(url.substring(LINK_ADD_SHELF.length())));
        } else if (is(url, LINK_STORE)) {
            DyncPluginNavigator.open(getActivity(), "http://" + url.substring(LINK_STORE.length()), null);
        } else if (is(url, LINK_REWARD)) {
            showRewardVideo();
        } else {
            return false;
        }
        return true;
    }

    private static boolean is(String url, String scheme) {
        return url.regionMatches(true, 0, scheme, 0, scheme.length());
    }

    private void openRecommendLink(String url) {
        ChapterRec.LocalBookRecommendBean.BooksBean b = ChapterRecommendCard.pickRecommendBook(
                ChapterRecommendCard.getChapterIndex(url), chapterRecommendCard.localRecommend);
        String type = ChapterRecommendCard.getParamValue(url, ChapterRecommendCard.typeKey);
        String page = book.bookItem.mName;
        // Sends one tracking event by type: more, a tag only when its index lies within the book's
        // tags, or else the book itself. Navigation happens even when no book was picked.
        if (b != null && ChapterRecommendCard.typeMore.equals(type)) {
            ReadingEventTracker.clickSimilarMore(page, b);
        } else if (b != null && ChapterRecommendCard.typeTag.equals(type)) {
            int n = ChapterRecommendCard.getTagNum(url);
            if (b.getTags() != null && n >= 0 && n < b.getTags().size()) {
                ReadingEventTracker.clickSimilarTag(page, b.getTags().get(n), String.valueOf(n));
            }
        } else if (b != null) {
            ReadingEventTracker.clickSimilarBook(page, b);
        }
        // The scheme and the query params are stripped before the link opens.
        DyncPluginNavigator.open(getActivity(), ChapterRecommendCard.stripParams(url.substring(LINK_CHAP_REC.length())), null);
    }

    private void addRecommendToShelf(int chapter) {
        ChapterRec.LocalBookRecommendBean.BooksBean b = ChapterRecommendCard.pickRecommendBook(chapter,
                chapterRecommendCard.localRecommend);
        // A missing pick also gets the already-on-shelf toast.
        if (b == null || DBAdapter.getInstance().queryBookIDIsExist(b.getId())) {
            APP.showToast("已在书架");
            return;
        }
        BookItem item = new BookItem();
        item.mBookID = b.getId();
        item.mName = b.getTitle();
        // Points at the file that openStoreBook writes for that id.
        item.mFile = storeBookFile(b.getId());
        DBAdapter.getInstance().insertBook(item);
        ReadingEventTracker.clickJoinBookshelf(book.bookItem.mName, b);
        APP.showToast("已加入书架");
        // Re-renders the chapter so its card reflects the new shelf state.
        showChapter(core.getCurrentChapter());
    }

    private void showRewardVideo() {
        // Captured before the ad so the callback records the book, chapter and position at the
        // time of the click.
        final int bookId = book.bookItem.mBookID;
        final int chapter = core.getCurrentChapter();
        final String position = getPageKey();
        RewardVideoManager2.getInstance().setBookAndChapter(String.valueOf(bookId), book.bookItem.mName, String.valueOf(chapter));
        RewardVideoManager2.getInstance().showAd(getActivity(), position, (success, bean) -> {
            if (!success || bean == null || bean.body == null) return;
            // A free-mode position gives TYPE_FREE; otherwise id 0 gives TYPE_LOCAL, and anything
            // else TYPE_CHAPTER.
            int type = RewardVideoManager2.POSITION_CHAPTER_END_FREE.equals(position) ? RewardVideoManager.TYPE_FREE
                    : bookId == 0 ? RewardVideoManager.TYPE_LOCAL : RewardVideoManager.TYPE_CHAPTER;
            RewardVideoManager m = RewardVideoManager.getInstance();
            m.setRemainCount(type, bean.body.remainViewCount);
            // Free time starts only for a positive amount.
            if (bean.body.noAdTimeAmount > 0) m.startFreeTime(bean.body.noAdTimeAmount);
            m.recordWatch(type, bookId);
            m.markShown(bookId, chapter);
            m.saveIntervals();
            refreshShowing();
        });
    }

    public String getPageKey() {
        // Free mode decides before the book kind is checked.
        if (FreeModeManager.getInstance().isFreeMode()) return RewardVideoManager2.POSITION_CHAPTER_END_FREE;
        return book != null && book.bookItem.mBookID == 0 ? RewardVideoManager2.POSITION_LOCAL_BOOK_CHAPTER_END
                : RewardVideoManager2.POSITION_CHAPTER_END;
    }

    public IAdView getAdView() {
        return ProxyFactory.createProxy(AdProxy.class).getAdView(AD_FOOTER_POSITION);
    }

    public int getAdFooterState() {
        return AdPositionConfig.getChapterInterval(AD_FOOTER_POSITION);
    }

    public ReadController getReadController() {
        return null;
    }

    private void showChapterList() {
        final List<ChapterItem> list = book.getChapterList(true);
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) names[i] = list.get(i).getName();
        new AlertDialog.Builder(getActivity()).setItems(names, (d, which) -> {
            ChapterItem c = list.get(which);
            // Web-page chapters load by absolute URL; other chapters render by id through
            // showChapter.
            if (c instanceof ChmChapter) readerView.loadUrl(book.toAbsoluteUrl(((ChmChapter) c).getUrl()));
            else showChapter(c.mId);
        }).show();
    }

    private void toggleBookMark() {
        boolean had = book.hasBookMark(readerView);
        // Only ChmBook marks can be removed; for other books an existing mark yields the failure
        // toast.
        boolean ok = had ? book instanceof ChmBook && ((ChmBook) book).deleteBookMark(readerView)
                : book.addBookMark(readerView, readerView.getTitle());
        APP.showToast(!ok ? "此页不能加书签" : had ? "书签已删除" : "已加书签");
    }

    private void toggleAutoScroll() {
        // Flipped first so the script call matches the new state.
        readerView.mIsAutoScrolling = !readerView.mIsAutoScrolling;
        readerView.evaluateJavascript(readerView.mIsAutoScrolling ? "initialize()" : "sc()", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (book instanceof ChapterPatchBook) ((ChapterPatchBook) book).onChapAdvResume();
        if (book instanceof ChmBook) LocalServer.getInstance().setRequestHandler(book, 0); // on top again: serve this book
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll offsets only while the book says its position is valid.
        if (book.isReadPositionValid()) book.saveReadProgress(readerView, readerView.getScrollX(), readerView.getScrollY());
        if (book instanceof ChapterPatchBook) ((ChapterPatchBook) book).onChapAdvPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if still this instance, so a newer reader stays registered.
        if (sShowing == this) sShowing = null;
        book.close();
    }
}
