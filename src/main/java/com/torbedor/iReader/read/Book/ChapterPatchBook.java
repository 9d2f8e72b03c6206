/*
 * Supplies the extra content that the native layout core appends after each chapter. openBook
 * registers this object as the core's chapter-patch callback, and loadChapterFooter then builds
 * each chapter's list of patch items in a fixed order: a circle-reading card, a footer, a chapter
 * patch or else a chapter ad, a reward video or else an ad footer, and a recommendation card. The
 * footer, chapter-ad and chapter-patch managers are created lazily, keyed by the book id as a
 * string, and are shared by the prepare, refresh and footer-building paths. The prepare and
 * refresh methods prime the footer and ad managers with the current chapter index plus one. Books
 * flagged isFineBookNotFromEbk skip the chapter-ad and footer work. Opening a book also prunes the
 * chapter cache at most once every seven days.
 */
package com.torbedor.iReader.read.Book;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.util.ScanTool;
import com.torbedor.iReader.Platform.Collection.behavior.ReadingEventTracker;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.business.rewardVideo.RewardChapterPatcher;
import com.torbedor.iReader.business.rewardVideo.RewardVideoPreloader;
import com.torbedor.iReader.chapadv.ChapAdvData;
import com.torbedor.iReader.chapadv.ChapAdvManager;
import com.torbedor.iReader.chaprec.ChapterRec;
import com.torbedor.iReader.chaprec.ChapterRecommendCard;
import com.torbedor.iReader.free.FreeModeManager;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.HtmlTemplate;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import chappatch.ChapPatchManager;
import chappatch.ChapPatchReporter;
import chappatch.ChapPatchRequest.ChapPatchCallback;
import footer.FooterManager;
import readmode.ReadBookUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * After openBook registers this object through setChapterPatchLoadCallback, the layout core can
 * call back into loadChapterFooter.
 */
public abstract class ChapterPatchBook extends AbstractBook implements JNIChapterPatchLoadCallback {
    private FooterManager footerManager;
    private ChapAdvManager chapAdvManager;
    private ChapPatchManager chapPatchManager;
    private RewardChapterPatcher rewardChapterPatcher;

    /**
     * Chapter that last received a reward-video item. Integer.MIN_VALUE can never equal a real
     * chapter index, so the ad-footer check in loadChapterFooter treats it as no chapter yet.
     */
    public int rewardVideoChapter = Integer.MIN_VALUE;

    /**
     * Chapter whose patch display was last reported. -1 means none yet. It stops repeated footer
     * builds for the same chapter from reporting again.
     */
    private int reportedPatchChapter = -1;

    protected ChapterPatchBook(String filePath) {
        super(filePath);
    }

    /**
     * Optional. While it is null, loadChapterFooter skips the reward-video, ad-footer and
     * recommendation steps.
     */
    private BookBrowserFragment bookBrowser;

    public void setBookBrowser(BookBrowserFragment bookBrowser) {
        this.bookBrowser = bookBrowser;
    }

    /**
     * Returns 0 when there is no layout core. For mBookType 5 or 24 it converts the layout index
     * into a catalog index through the core and clamps a negative result to 0.
     */
    @Override
    public int getCurrentChapterIndex() {
        if (layoutCore == null) {
            return 0;
        }

        int index = super.getCurrentChapterIndex();

        if (layoutCore.getBookInfo() != null && (layoutCore.getBookInfo().mBookType == 5 || layoutCore.getBookInfo().mBookType == 24)) {
            index = layoutCore.getChapterCatalogIndex(index);
            if (index < 0) {
                index = 0;
            }
        }
        return index;
    }

    /**
     * Resets the ad manager, rebinds it to the current layoutCore, then requests data for current
     * index + 1. It returns early when there is no bookProperty, the book id is 0, or the book is
     * flagged isFineBookNotFromEbk.
     */
    public void prepareChapAdv() {
        if (bookProperty == null) {
            return;
        }

        if (bookItem.mBookID == 0) {
            return;
        }

        if (isFineBookNotFromEbk()) {
            return;
        }

        if (chapAdvManager == null) {
            chapAdvManager = new ChapAdvManager(String.valueOf(bookItem.mBookID));
        }

        chapAdvManager.reset();
        chapAdvManager.setCore(layoutCore);
        chapAdvManager.requestChapter(getCurrentChapterIndex() + 1);
    }

    /**
     * Unlike the other prepare methods, it does not check isFineBookNotFromEbk and passes no
     * chapter index. The callback is handed straight to ChapPatchManager.load.
     */
    public void prepareChapPatch(boolean isFirstLoad, ChapPatchCallback callback) {
        if (bookProperty == null) {
            return;
        }

        if (bookItem.mBookID == 0) {
            return;
        }

        if (chapPatchManager == null) {
            chapPatchManager = new ChapPatchManager(String.valueOf(bookItem.mBookID));
        }

        chapPatchManager.load(isFirstLoad, callback);
    }

    /**
     * Loads footer data for current index + 1, under the same three early-return checks as
     * prepareChapAdv.
     */
    public void prepareFooter() {
        if (bookProperty == null) {
            return;
        }

        if (bookItem.mBookID == 0) {
            return;
        }

        if (isFineBookNotFromEbk()) {
            return;
        }
        if (footerManager == null) {
            footerManager = new FooterManager(String.valueOf(bookItem.mBookID));
        }
        footerManager.load(getCurrentChapterIndex() + 1);

    }

    @Override
    protected int openBook() {
        // Set before super.openBook() so any footer request the core makes while opening the book
        // already reaches this object.
        layoutCore.setChapterPatchLoadCallback(this);

        int result = super.openBook();

        cleanChapterCache();

        // When no cover is recorded, adopt the cover file derived from the book file path, but
        // only if it exists on disk.
        if (bookItem.mCoverPath == null) {
            String coverPesudoPath = PATH.getCoverPathName(bookItem.mFile);
            if (new File(coverPesudoPath).exists()) {
                bookItem.mCoverPath = coverPesudoPath;
            }
        }

        return result;
    }


    /**
     * Returns null unless a non-empty text is stored under "circle_read_chap_end_text". Otherwise
     * it renders the raw bbs_gateway template with href, imgsrc and content values and wraps the
     * UTF-8 bytes in an item with empty strings. Any exception also yields null.
     */
    private JNIChapterPatchItem buildEndChapterItem() {
        String msg = SPHelper.getInstance().getString("circle_read_chap_end_text", null);
        if (TextUtils.isEmpty(msg)) {
            return null;
        } else {
            InputStream is = APP.getAppContext().getResources().openRawResource(com.chaozh.iReaderFree.R.raw.bbs_gateway);
            if (is != null) {
                try {
                    String html = Util.readString(is);
                    if (!TextUtils.isEmpty(html)) {
                        ArrayMap<String, String> vars = new ArrayMap<String, String>();
                        String url = URL.URL_BOOK_BBS + bookItem.mBookID + "&pk=client_com_end";
                        //格式化跳转地址
                        url = url.replace("http://", "iReaderStore://");
                        vars.put("href", url);
                        vars.put("imgsrc", PATH.getCoverDir() + "bookfeed.png");
                        vars.put("content", msg);
                        html = HtmlTemplate.render(html, vars);
                        byte[] bytes = html.getBytes("utf-8");
                        if (bytes == null) {
                            return null;
                        }
                        return new JNIChapterPatchItem("", "", bytes);
                    }
                } catch (Throwable e) {
                }
            }
        }
        return null;
    }


    /**
     * Items are appended in a fixed order, so their position in the returned list follows the
     * stage order below. Any exception ends the build and returns the items added so far, possibly
     * an empty list.
     */
    @Override
    public List<JNIChapterPatchItem> loadChapterFooter(int chapterIndex) {
        List<JNIChapterPatchItem> footerList = new ArrayList<>();
        try {
            // The circle-reading card is tried for every book that is not a NonCircleBook, even
            // when bookProperty is null.
            boolean circleReadEnable = !(this instanceof NonCircleBook);
            if (circleReadEnable) {
                JNIChapterPatchItem jni = buildEndChapterItem();
                if (jni != null) footerList.add(jni);
            }
            // With no bookProperty, a zero book id, or pure reading mode, the footer, patch and
            // chapter-ad stages are skipped entirely.
            if (bookProperty == null || bookProperty.getBookId() == 0 || ReadBookUtil.isPureReading()) {

            } else {
                if (footerManager == null) {
                    footerManager = new FooterManager(String.valueOf(bookItem.mBookID));
                }
                JNIChapterPatchItem jni = footerManager.getFooterItem(chapterIndex + 1);
                if (jni != null) {
                    jni.forbidSelfPage = true;
                    footerList.add(jni);
                }

                if (chapAdvManager == null) {
                    chapAdvManager = new ChapAdvManager(String.valueOf(bookItem.mBookID));
                }

                // Ad data is fetched first because it is given to the patch manager and is also
                // the fallback when no patch item exists.
                ChapAdvData lastData = chapAdvManager.getChapterData(chapterIndex + 1);
                if (!isFineBookNotFromEbk()) {
                    if (chapPatchManager == null) {
                        chapPatchManager = new ChapPatchManager(String.valueOf(bookItem.mBookID));
                    }

                    chapPatchManager.setChapAdvData(lastData);

                    JNIChapterPatchItem item = chapPatchManager.getPatchItem(chapterIndex);

                    if (item != null) {
                        footerList.add(item);

                        // Reports only when the chapter changes. For example, builds for chapters
                        // 4, 4, 5, 4 report three times.
                        if (reportedPatchChapter != chapterIndex) {
                            reportedPatchChapter = chapterIndex;

                            ChapPatchReporter.reportShow(bookItem.mBookID, bookItem.mName);
                        }
                    } else {
                        // Fallback: passes the patch manager's start and end to the ad manager,
                        // then builds an ad patch item from the chapter's ad data.
                        if (lastData != null) {

                            if (chapPatchManager != null) {
                                chapAdvManager.setPatchInfo(chapPatchManager.getPatchStart(), chapPatchManager.getPatchEnd());
                            }

                            item = chapAdvManager.buildPatchItem(lastData);
                            if (item != null) {
                                footerList.add(item);
                            }
                        }
                    }
                }
            }

            if (bookBrowser != null) {
                if (rewardChapterPatcher == null) {
                    rewardChapterPatcher = new RewardChapterPatcher();
                }
                // A missing bookProperty gives id 0, which the reward-video step below treats as a
                // local book.
                int bookId = bookProperty == null ? 0 : bookProperty.getBookId();
                int pagesNum = bookBrowser.book != null ? bookBrowser.book.getPageCount() : 0;
                JNIChapterPatchItem rewardVideoItem = null;
                boolean onlyBook = ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3;
                // In free mode the reward video needs a book with a non-zero id; outside free mode
                // any book qualifies. In both cases pure reading mode and effect mode 3 (onlyBook)
                // exclude it.
                if (((FreeModeManager.getInstance().isFreeMode() && bookProperty != null && bookProperty.getBookId() != 0) || !FreeModeManager.getInstance().isFreeMode()) && !ReadBookUtil.isPureReading() && !onlyBook) {
                    String bookName = bookProperty == null ? "" : bookProperty.getBookName();
                    int bgColor = bookBrowser.core.getRenderConfig().getBgColor();
                    rewardChapterPatcher.setBgColor(bgColor);
                    int fontColor = bookBrowser.core.getRenderConfig().getFontColor();
                    rewardChapterPatcher.setTextColor(fontColor);
                    boolean isLocalBook = bookId == 0;
                    rewardVideoItem = rewardChapterPatcher.getPatchItem(bookId, chapterIndex, isLocalBook, isAdFree(), pagesNum);
                    LOG.D("GZGZ", rewardVideoItem == null ? "rewardVideoItem==null" : rewardVideoItem.toString());
                    if (rewardVideoItem != null) {
                        // Remembered so the ad-footer step below stays off for this chapter on
                        // later builds too.
                        rewardVideoChapter = chapterIndex;
                        footerList.add(rewardVideoItem);
                        String pageKey = "";

                        if (bookBrowser != null) {
                            pageKey = bookBrowser.getPageKey();
                            showRewardVideo(bookId, bookName, chapterIndex, pageKey);
                            RewardVideoPreloader.getInstance().preLoad(pageKey);

                        }
                    }
                }

                // The ad footer appears only when this call produced no reward video and the
                // chapter is not the one last given a reward video. For example, once chapter 7
                // got a reward item, a later build of chapter 7 without one still gets no ad
                // footer.
                if (rewardVideoItem == null && rewardVideoChapter != chapterIndex && !isAdFree() && !ReadBookUtil.isPureReading() && !onlyBook) {
                    IAdView adView = bookBrowser.getAdView();
                    if (adView != null && AdUtil.isShowAdFooter(adView, chapterIndex, bookBrowser.getAdFooterState())) {
                        String html = AdUtil.getAdFooterHtml(adView, chapterIndex);
                        if (!TextUtils.isEmpty(html)) {
                            footerList.add(new JNIChapterPatchItem("", "", html.getBytes("utf-8")));
                        }
                    }
                }

                // The recommendation card needs no auto-scrolling, no active read controller, no
                // pure reading and no onlyBook mode.
                if (bookBrowser != null && !bookBrowser.readerView.mIsAutoScrolling && !ReadBookUtil.isPureReading() && (bookBrowser.getReadController() == null || !bookBrowser.getReadController().isActive()) && !onlyBook) {
                    int showMode = ConfigMgr.getInstance().getReadConfig().mScreenDirection;
                    boolean isPortrait = showMode == 1;
                    boolean openDoublePageMode = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;

                    // The card is skipped only when mScreenDirection is 1 and two-page mode is on
                    // together.
                    if (!isPortrait || !openDoublePageMode) {
                        ChapterRecommendCard chapterRecommendCard =
                                bookBrowser.chapterRecommendCard;
                        // 获取本地书籍推荐
                        final ChapterRec.LocalBookRecommendBean localBookRecommend =
                                chapterRecommendCard != null ? chapterRecommendCard.localRecommend : null;
                        if (localBookRecommend != null) {
                            List<ChapterRec.LocalBookRecommendBean.BooksBean> cardDatas =
                                    localBookRecommend.getBooks();
                            if (cardDatas != null && cardDatas.size() != 0) {
                                ChapterRec.LocalBookRecommendBean.BooksBean book = ChapterRecommendCard.pickRecommendBook(
                                        chapterIndex, localBookRecommend);
                                boolean isUseType2 = false;
                                if (book != null) {
                                    boolean hasManyTags = book.getTags() != null && book.getTags().size() > 3;
                                    // Pixel width divided by density, compared with 380. For
                                    // example, 1440 / 3 = 480 counts as wide, while 1080 / 3 = 360
                                    // does not.
                                    boolean wideScreen = DeviceInfor.DisplayWidth() / DeviceInfor.displayDensity(PluginRely.getAppContext()) > 380;
                                    // The type-2 card needs more than three tags and either a
                                    // non-portrait direction or a wide screen.
                                    if (hasManyTags && (!isPortrait || wideScreen)) {
                                        isUseType2 = true;
                                    }
                                    JNIChapterPatchItem recommendItem = chapterRecommendCard.buildCardPatch(chapterIndex, book, bookBrowser.core.getRenderConfig(), isUseType2);
                                    if (recommendItem != null) {
                                        footerList.add(recommendItem);
                                        ReadingEventTracker.showSimilarBookExpose(bookBrowser.book.bookItem.mName, book, isUseType2);
                                    }
                                }

                            }
                        }
                    }

                }
            }


        } catch (Throwable ex) {///捕获所有异常

        }
        return footerList;
    }

    /**
     * Does nothing until loadChapterFooter has created rewardChapterPatcher.
     */
    public void showRewardVideo(int bookId, String bookName, int chapterIndex, String pageKey) {
        if (rewardChapterPatcher != null) {
            rewardChapterPatcher.reportExposure(pageKey, bookName, bookId, chapterIndex);
        }
    }

    private static final int MAX_CHAPTER_FILES = 15000;

    /**
     * Runs when more than 604800000 ms (seven days) have passed since the stored time; a stored 0
     * makes the first call run. The timestamp is saved before scanning, so the next check waits
     * seven days whatever the scan finds. Above 15000 files, the chapter directory's files are
     * deleted through ScanTool.
     */
    private void cleanChapterCache() {
        long checkTime = SPHelper.getInstance().getLong("chap_dir_checked_time", 0);
        long now = System.currentTimeMillis();
        if (now - checkTime > 604800000) {
            SPHelper.getInstance().setLong("chap_dir_checked_time", now);

            if (ScanTool.getFileCountInDir(PATH.getChapDir()) > MAX_CHAPTER_FILES) {
                ScanTool.delFilesInDir(PATH.getChapDir());
            }
        }
    }

    /**
     * Passes the loaded chapter HTML to the ad manager for parsing. It is a no-op before
     * prepareChapAdv or loadChapterFooter creates the manager, and parse exceptions are ignored.
     */
    public void onChapterLoaded(String html) {
        if (isFineBookNotFromEbk()) {
            return;
        }

        if (chapAdvManager == null) {
            return;
        }
        try {
            chapAdvManager.parseChapterHtml(html);
        } catch (Exception ex) {}
    }

    /**
     * Forwards pause to the ad manager if it exists and the book is not flagged
     * isFineBookNotFromEbk. onChapAdvResume mirrors this.
     */
    public void onChapAdvPause() {
        if (isFineBookNotFromEbk()) {
            return;
        }

        if (chapAdvManager == null) {
            return;
        }
        chapAdvManager.pause();
    }

    public void onChapAdvResume() {
        if (isFineBookNotFromEbk()) {
            return;
        }
        if (chapAdvManager == null) {
            return;
        }
        chapAdvManager.resume();
    }

    /**
     * Tells the footer manager that a chapter's footer was shown, under the same guards as the ad
     * pause and resume.
     */
    public void onFooterShown(int chapterToShow) {
        if (isFineBookNotFromEbk()) {
            return;
        }
        if (footerManager == null) {
            return;
        }
        footerManager.onShown(chapterToShow);
    }

    /**
     * Refreshes only managers that already exist, both for current index + 1. Unlike
     * prepareChapAdv, it does not reset the ad manager first.
     */
    public void refreshChapters() {
        if (isFineBookNotFromEbk()) {
            return;
        }

        if (TextUtils.isEmpty(String.valueOf(bookItem.mBookID))) {
            return;
        }

        if (footerManager != null) {
            footerManager.refresh(getCurrentChapterIndex() + 1);
        }

        if (chapAdvManager != null) {
            chapAdvManager.requestChapter(getCurrentChapterIndex() + 1);
        }
    }

    private boolean isFineBookNotFromEbk() {
        return bookProperty != null && bookProperty.isFineBookNotFromEbk;
    }

    /**
     * False until a patch manager has been created and reports a patch.
     */
    public boolean hasChapPatch() {
        return chapPatchManager != null && chapPatchManager.hasPatch();
    }
}
