/*
 * Builds the book-recommendation card that the reader inserts after some chapters, plus the file
 * and link helpers it relies on. buildCardPatch loads one of two raw resource templates once and
 * caches it. It fills the template's placeholders with the map from buildTemplateParams and wraps
 * the UTF-8 bytes in a JNIChapterPatchItem. pickRecommendBook decides which chapters get a card
 * and which book appears on each. Action links carry bracketed markers such as
 * "&chapterIndex=7chapterIndexEnd", which getParamValue, getChapterIndex, getTagNum, stripParams
 * and getParamSuffix read back when a link is handled.
 */
package com.torbedor.iReader.chaprec;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.TemplateUtil;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ChapterRecommendCard {
    /**
     * Root-card template text, read from R.raw.book_recommend_card_root on the first non-list call
     * and reused after that; if reading fails it stays empty, so the next call tries again.
     */
    private String cardRootTemplate;
    /**
     * Same lazy cache for the list variant, read from R.raw.book_recommend_card.
     */
    private String cardTemplate;
    public static final String bookIdPrefix = "book_id_";
    public static final String bookNamePrefix = "book_name_";

    /**
     * Marks where the appended parameters begin in an action link: stripParams keeps the part
     * before it and getParamSuffix keeps the part from it on.
     */
    public static final String paramStartTag = "&paramStart=paramStart";

    /**
     * Paired with chapterIndexEndTag to bracket the section number, e.g.
     * "&chapterIndex=7chapterIndexEnd".
     */
    public static final String chapterIndexTag = "&chapterIndex=";
    public static final String chapterIndexEndTag = "chapterIndexEnd";
    /**
     * Paired with bookFooterTypeEndTag to bracket one of typeMore, typeTag or typeDetail, e.g.
     * "&bookFooterType=type_tagbookFooterTypeEnd".
     */
    public static final String bookFooterTypeTag = "&bookFooterType=";
    public static final String bookFooterTypeEndTag = "bookFooterTypeEnd";

    /**
     * Followed by the zero-based tag position and the literal "tagNumEnd", which getParamValue
     * uses as the closing tag.
     */
    public static final String tagNumTag = "&tagNum=";

    public static final String empty = "";

    public static int defaultIndex = -1;
    public static final String typeMore = "type_more";
    public static final String typeTag = "type_tag";
    public static final String typeDetail = "type_detial";

    // Keys accepted by getParamValue
    public static final String typeKey = "type";
    public static final String chapterKey = "chapter";
    public static final String tagNumKey = "tag_num";

    public ChapterRec.LocalBookRecommendBean localRecommend;

    /**
     * Returns null when book is null, when the chosen template can't be read, or when filling or
     * encoding throws. isListBook selects the card template instead of the root template. The
     * patch item gets empty strings for its first two arguments and the filled bytes as its
     * content.
     */
    public JNIChapterPatchItem buildCardPatch(int sectNum, ChapterRec.LocalBookRecommendBean.BooksBean book,
                                              RenderConfig renderConfig, boolean isListBook) {
        if (book == null) {
            return null;
        }
        String tmp = empty;
        if (!isListBook) {
            if (!TextUtils.isEmpty(cardRootTemplate)) {
                tmp = cardRootTemplate;
            } else {
                Resources res = APP.getAppContext().getResources();
                InputStream is = res.openRawResource(R.raw.book_recommend_card_root);
                // On a read error only a log line is written; tmp stays empty, so the method falls
                // through to return null.
                try {
                    cardRootTemplate = Util.readString(is);
                    tmp = cardRootTemplate;
                } catch (IOException e) {
                    LOG.e(e.toString());
                }
            }
        } else {
            if (!TextUtils.isEmpty(cardTemplate)) {
                tmp = cardTemplate;
            } else {
                Resources res = APP.getAppContext().getResources();
                InputStream is = res.openRawResource(R.raw.book_recommend_card);
                try {
                    cardTemplate = Util.readString(is);
                    tmp = cardTemplate;
                } catch (IOException e) {
                    LOG.e(e.toString());
                }
            }
        }
        // Catching Throwable also covers failures inside buildTemplateParams, such as the shelf
        // database queries; any of them means no card is produced.
        try {
            if (!TextUtils.isEmpty(tmp)) {
                ArrayMap<String, String> template = buildTemplateParams(sectNum, book, renderConfig);
                tmp = TemplateUtil.fillTemplate(tmp, template);
                byte[] bytes = tmp.getBytes("utf-8");
                if (bytes != null) {
                    return new JNIChapterPatchItem(empty, empty, bytes);
                }
            }
        } catch (Throwable e) {
            return null;
        }
        return null;
    }

    /**
     * The cache file name is the MD5 of the cover URL inside getImageDir(), so one URL always maps
     * to one file. An empty URL gives an empty path, and buildTemplateParams then adds no cover
     * entry.
     */
    public static String getCoverCachePath(String coverUrl) {
        String cachePath = "";
        if (!TextUtils.isEmpty(coverUrl)) {
            String id = MD5.md5(coverUrl);
            cachePath = getImageDir() + id;
        }
        return cachePath;
    }

    /**
     * The id is appended directly to the chapter-recommend directory; an empty id yields an empty
     * string.
     */
    public static String getBookDir(String bookId) {
        String bookDir = "";
        if (!TextUtils.isEmpty(bookId)) {
            bookDir = PATH.getChapRecBookDir() + bookId;
        }
        return bookDir;
    }

    /**
     * Ends with a separator so that getCoverCachePath can append an MD5 name directly.
     */
    public static String getImageDir() {
        return PATH.getChapRecBookDir() + "img" + File.separator;
    }

    /**
     * Returns 1 without downloading when path already exists, 0 after a successful write, and -1
     * when opening the URL or writing fails. The input stream is closed in the finally block even
     * if writing throws.
     */
    public static int downloadImage(String imgURL, String path) {
        int result = -1;
        File file;
        try {
            if (FILE.isExist(path)) {
                return 1;
            }
            // Connection and HTTP errors thrown here reach the outer catch and give -1.
            InputStream stream = openUrlStream(imgURL);
            try {
                file = writeStreamToFile(path, stream);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            LOG.E("log", "" + e.getMessage(), e.getCause());
            return result;
        }
        // writeStreamToFile catches its own errors and signals them with null, which maps to -1
        // here.
        if (file != null) {
            result = 0;
        }
        return result;
    }

    /**
     * Uses a default HttpURLConnection; only the returned stream is closed by the caller.
     */
    private static InputStream openUrlStream(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        return connection.getInputStream();
    }

    /**
     * Copies the stream into path in 4096-byte chunks, creating the parent directory first. On any
     * exception it deletes the partly written file and returns null, so a caller never gets an
     * incomplete file reported as success. Errors while closing are ignored.
     */
    private static File writeStreamToFile(String path, InputStream stream) {
        File file = null;
        OutputStream os = null;
        try {
            if (path.endsWith("/")) {
                path.substring(0, path.length() - 1);
            }
            file = new File(path);
            // The parent directory is everything before the last '/'. A path without '/' makes
            // substring throw, which ends in the catch block and a null result.
            String dir = path.substring(0, path.lastIndexOf("/"));

            if (!FILE.isDirExist(dir)) {
                FILE.createDir(dir);
            }

            // An old file is removed so that FileOutputStream starts from an empty file; when no
            // file exists, an empty one is created first.
            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }
            os = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int length;
            while ((length = stream.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            os.flush();
        } catch (Exception e) {
            if (file != null && file.exists()) {
                file.delete();
            }
            file = null;
            LOG.E("log", "" + e.getMessage(), e.getCause());
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                // ignored
            }
        }
        return file;

    }

    /**
     * Writes data to path using the same directory and file preparation as writeStreamToFile.
     * Returns false if any step throws; an error while closing is only logged and leaves the
     * result true.
     */
    public static boolean saveBytesToFile(byte[] data, String path) {
        boolean bWrite = true;
        File file = null;
        BufferedOutputStream out = null;
        try {
            if (path.endsWith("/")) {
                path.substring(0, path.length() - 1);
            }
            file = new File(path);
            String dir = path.substring(0, path.lastIndexOf("/"));

            if (!FILE.isDirExist(dir)) {
                FILE.createDir(dir);
            }

            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }

            out = new BufferedOutputStream(new FileOutputStream(path));
            out.write(data);
            out.flush();
        } catch (Exception e) {
            bWrite = false;
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        }
        return bWrite;
    }

    /**
     * Builds the placeholder-to-value map for TemplateUtil.fillTemplate. Text is cut to fit a
     * width derived from the screen and default font size. Tags are placed until they no longer
     * fit, and all ten tag slots are always set, so the tag placeholders never stay unfilled.
     */
    @NonNull
    private ArrayMap<String, String> buildTemplateParams(int sectNum, ChapterRec.LocalBookRecommendBean.BooksBean book,
                                                         RenderConfig renderConfig) {
        ArrayMap<String, String> template = new ArrayMap<>();
        //name
        String bookName = "";
        if (!TextUtils.isEmpty(book.getTitle())) {
            // Titles longer than 13 characters keep their first 12 plus "..."; a title of exactly
            // 13 characters is kept whole.
            bookName = book.getTitle().length() > 13 ? book.getTitle().substring(0, 12) + "..." : book.getTitle();
        }

        //desc
        // status + desc
        int maxWordsNum = 0;
        // The limit is the screen width minus reserved space, divided by an estimated character
        // width, then doubled for two lines. Example: width 1080, font 48, real-book mode:
        // 48/16*14*3 = 126 and 48*7*12/16 = 252, leaving 702. 702 / (48/14*10 = 30) = 23, times 2
        // gives 46. The other mode reserves 5 instead of 7 units: 774/30*2 = 50. Integer division
        // rounds each font ratio down first.
        if (ConfigMgr.getInstance().getReadConfig().mEnableRealBook) {
            maxWordsNum = (PluginRely.getDisplayWidth()
                    - (renderConfig.getDefFontSize() / 16 * 14 *
                    3 + renderConfig.getDefFontSize() * 7 * 12 / 16))
                    / (renderConfig.getDefFontSize() / 14 * 10) * 2;
        } else {
            maxWordsNum = (PluginRely.getDisplayWidth()
                    - (renderConfig.getDefFontSize() / 16 * 14 *
                    3 + renderConfig.getDefFontSize() * 5 * 12 / 16))
                    / (renderConfig.getDefFontSize() / 14 * 10) * 2;
        }
        String bookAccout = "";
        if (!TextUtils.isEmpty(book.getDesc())) {
            // With a status, the text becomes status + "]" + desc; without one, the limit drops by
            // one character instead.
            if (!TextUtils.isEmpty(book.getStatus())) {
                bookAccout = bookAccout + book.getStatus() + "]";
                bookAccout = bookAccout + book.getDesc();
            } else {
                maxWordsNum = maxWordsNum - 1;
                bookAccout = book.getDesc();
            }
            // Text over the limit keeps maxWordsNum - 1 characters plus "...", e.g. limit 46 on 60
            // characters gives 45 characters and "...".
            bookAccout = (bookAccout.length() > maxWordsNum) ?
                    bookAccout.substring(0, maxWordsNum - 1) + "..." : bookAccout;
        }

        //author
        String bookAuthor = "";
        if (!TextUtils.isEmpty(book.getAuthor())) {
            int authorNameLenght = 5;
            // Authors are limited to 5 characters, or to 3 when maxWordsNum is below 26. A longer
            // name keeps limit - 1 characters plus "...", e.g. a 7-character name under limit 5
            // becomes 4 characters and "...".
            if (maxWordsNum / 2 < 13) {
                authorNameLenght = 3;
            }
            bookAuthor = book.getAuthor().length() > authorNameLenght ?
                    book.getAuthor().substring(0, authorNameLenght - 1) + "..." : book.getAuthor();
        }

        //Category
        String bookCategory = "";
        if (!(TextUtils.isEmpty(book.getClassX()))) {
            // Categories are cut to 4 characters with no ellipsis.
            bookCategory = book.getClassX().length() > 4 ? book.getClassX().substring(0, 4) : book.getClassX();
        }

        //frontParams
        String chapterIndexTmp = "";
        // For section 7 this gives "&chapterIndex=7chapterIndexEnd", which getChapterIndex later
        // parses back to 7.
        chapterIndexTmp = chapterIndexTag + sectNum + chapterIndexEndTag;

        //name
        template.put("bookName", bookName);

        //desc for status
        template.put("bookAccout", bookAccout);

        //author
        template.put("bookAuthor", bookAuthor);

        //bookCategory
        if (TextUtils.isEmpty(bookCategory)) {
            // The style value includes its own double quotes because it is substituted into the
            // template as-is.
            template.put("categoryStyle", "\"bodytext-author\"");
        } else {
            template.put("categoryStyle", "\"bodytext-bq\"");
        }
        template.put("bookCategory", bookCategory);

        //state && action
        boolean existInShelf = (book.getRelationBookId() == 0) ? DBAdapter.getInstance().queryBookIDIsExist(book.getId())
                : (DBAdapter.getInstance().queryBookIDIsExist(book.getRelationBookId())
                || DBAdapter.getInstance().queryBookIDIsExist(book.getId()));
        // A book with no relation id (0) is looked up only by its own id; otherwise either id
        // being present counts as on the shelf. The add action carries sectNum when the book isn't
        // shelved and -1 when it is, and setAddShelf records the same state on the bean.
        if (!existInShelf) {
            template.put("bookShelfState", "");
            template.put("bookShelfColor", "");
            template.put("bookAddShelfAction", "iReaderAddShelf://" + sectNum);
            book.setAddShelf(false);
        } else {
            template.put("bookShelfState", "");
            template.put("bookShelfColor", "");
            template.put("bookAddShelfAction", "");
            template.put("bookAddShelfAction", "iReaderAddShelf://" + (-1));
            book.setAddShelf(true);
        }

        //img
        String bookCoverPath = "";
        // The cached cover is used only once it has been downloaded; until then a bundled default
        // image under the cover directory is used.
        bookCoverPath = getCoverCachePath(book.getUrlCover());
        if (!TextUtils.isEmpty(bookCoverPath)) {
            File coverFile = new File(bookCoverPath);
            if (coverFile.exists()) {
                template.put("bookCoverPath", getCoverCachePath(book.getUrlCover()));
            } else {
                template.put("bookCoverPath", PATH.getCoverDir() + "img_chap_footer_cover_default.png");
            }
        }

        //jump more
        template.put("recommendBookMoreAction", "iReaderChapRec://" + book.getUrlMore()
                + "&bookId=" + book.getId()
                + paramStartTag + chapterIndexTmp +
                bookFooterTypeTag + typeMore + bookFooterTypeEndTag);
        template.put("jumpBookMoreImage", PATH.getCoverDir() + "ic_rec_more.png");

        //open book
        template.put("bookDetailAction", "iReaderChapRec://" + book.getUrlDetail()
                + paramStartTag +
                chapterIndexTmp + bookFooterTypeTag + typeDetail + bookFooterTypeEndTag);

        //translate_btn_bg
        template.put("translate_btn_bg", PATH.getCoverDir() + "bg_shadow_footer_rec_book.9.png");

        template.put("bookFont1", "");
        template.put("bookFont2", "");
        template.put("bookFont3", "");

        //bookMark
        boolean supportSection = !(book.getTags() == null
                || book.getTags().size() < 3);
        // Tags are shown only when the book has at least three.
        if (supportSection) {
            // The available width is the screen minus five font sizes. Each tag costs (title
            // length + 2.1) character widths, summed in turn. fitCount becomes the index of the
            // first tag whose running sum reaches the width, so that tag and all later ones are
            // dropped; if none reaches it, every tag fits. Example: width 840, charWidth 30, three
            // 4-character titles give 183, 366, 549, so all three fit.
            int width = PluginRely.getDisplayWidth() - renderConfig.getDefFontSize() * 5;
            int count = book.getTags().size();
            int charWidth = (renderConfig.getDefFontSize() / 14) * 10;
            int allWidth = 0;
            int fitCount = 0;
            // number of tags that fit into the available width
            for (int i = 0; i < count; i++) {
                // The compound assignment narrows the double sum back to int at each step.
                allWidth += (book.getTags().get(i).getTitle().length() + 2.1) * charWidth;
                if (allWidth >= width) {
                    fitCount = i;
                    break;
                }
                if (i == count - 1) {
                    fitCount = count;
                }
            }
            // Only ten slots exist, so tags past the tenth are never shown even when they fit.
            // Filled slots carry the zero-based position, e.g. "&tagNum=2tagNumEnd" in slot 3.
            // Empty slots get padding "0".
            for (int i = 0; i < 10; i++) {
                if (i >= fitCount) {
                    template.put("bookMarkAction" + (i + 1), "");
                    template.put("bookMarkStr" + (i + 1), "");
                    template.put("padding" + (i + 1), "0");
                } else {
                    template.put("bookMarkAction" + (i + 1), "iReaderChapRec://"
                                    + book.getTags().get(i).getUrl()
                                    + "&bookId=" + book.getId()
                                    + paramStartTag + chapterIndexTmp +
                                    bookFooterTypeTag + typeTag + bookFooterTypeEndTag +
                                    tagNumTag + i + "tagNumEnd"
                    );
                    template.put("bookMarkStr" + (i + 1), book.getTags().get(i).getTitle());
                    template.put("padding" + (i + 1), "");
                }
            }
        } else {
            // With fewer than three tags, all ten slots are cleared.
            for (int i = 0; i < 10; i++) {
                template.put("bookMarkAction" + (i + 1), "");
                template.put("bookMarkStr" + (i + 1), "");
                template.put("padding" + (i + 1), "0");
            }
        }
        return template;
    }

    /**
     * A card follows the last chapter of each interval, i.e. where sectNum % interval == interval
     * - 1, and the books cycle by interval number. Example: interval 5 and 3 books: section 4 gets
     * books[0], 9 gets books[1], 14 gets books[2], 19 gets books[0] again, and section 5 gets
     * null. Null is also returned for a null recommend, a negative section or an interval of 0 or
     * less.
     */
    public static ChapterRec.LocalBookRecommendBean.BooksBean pickRecommendBook(int sectNum, ChapterRec.LocalBookRecommendBean recommend) {
        ChapterRec.LocalBookRecommendBean.BooksBean book = null;
        if (recommend == null) {
            return book;
        }

        if (sectNum < 0) {
            return book;
        }
        int interval = recommend.getChapterInterval();
        List<ChapterRec.LocalBookRecommendBean.BooksBean> books = recommend.getBooks();
        if (interval <= 0) {
            return book;
        }
        if (sectNum % interval == interval - 1) {
            book = books.get((sectNum / interval) % books.size());
            return book;
        }
        return book;
    }

    /**
     * Parses the section first and returns null when it isn't an integer (a null string also
     * raises NumberFormatException); after that it applies the same rule as the int overload.
     */
    public static ChapterRec.LocalBookRecommendBean.BooksBean pickRecommendBook(String sectNum, ChapterRec.LocalBookRecommendBean recommend) {
        ChapterRec.LocalBookRecommendBean.BooksBean book = null;

        int sectionIndex = 0;
        try {
            sectionIndex = Integer.valueOf(sectNum);
        } catch (NumberFormatException e) {
            return null;
        }

        if (recommend == null) {
            return book;
        }
        if (sectionIndex < 0) {
            return book;
        }
        int interval = recommend.getChapterInterval();
        List<ChapterRec.LocalBookRecommendBean.BooksBean> books = recommend.getBooks();
        if (interval <= 0) {
            return book;
        }
        if (sectionIndex % interval == interval - 1) {
            book = books.get((sectionIndex / interval) % books.size());
            return book;
        }
        return book;
    }

    // Part of the url starting at the paramStart marker
    public static String getParamSuffix(String url) {
        int indexDetailStart = url.indexOf(paramStartTag);
        url = url.substring(indexDetailStart);
        return url;
    }

    /**
     * Returns the link target before the parameter marker; the url comes back unchanged when the
     * marker is absent or sits at position 0.
     */
    public static String stripParams(String detailUrl) {
        int endNum = detailUrl.indexOf(paramStartTag);
        if (endNum > 0) {
            detailUrl = detailUrl.substring(0, endNum);
        }
        return detailUrl;
    }

    /**
     * Returns -1 when the chapter marker pair is missing or encloses something that isn't a
     * number.
     */
    public static int getChapterIndex(String detailUrl) {
        String indexStr = getParamValue(detailUrl, chapterKey);
        if (TextUtils.isEmpty(indexStr)) {
            return -1;
        }
        int section = -1;
        try {
            section = Integer.valueOf(indexStr);
        } catch (NumberFormatException e) {
            return -1;
        }
        return section;
    }

    /**
     * Reads the zero-based tag position written by buildTemplateParams, or returns -1 when it is
     * missing or not a number.
     */
    public static int getTagNum(String detailUrl) {
        String val = getParamValue(detailUrl, tagNumKey);
        if (TextUtils.isEmpty(val)) {
            return -1;
        }

        int num = -1;
        try {
            num = Integer.valueOf(val);
        } catch (NumberFormatException e) {
            return -1;
        }

        return num;
    }

    /**
     * Only the keys "type", "tag_num" and "chapter" are recognised; any other key, or an empty
     * url, returns null.
     */
    public static String getParamValue(String detailUrl, String keyWord) {
        // the value sits between a start tag (e.g. "&chapterIndex=") and its end tag (e.g. "chapterIndexEnd")
        if (TextUtils.isEmpty(detailUrl)) {
            return null;
        }
        String startTag = null;
        String endTag = null;
        int start = -1;
        int end = -1;
        if ("type".equals(keyWord)) {
            startTag = bookFooterTypeTag;
            endTag = bookFooterTypeEndTag;
        } else if ("tag_num".equals(keyWord)) {
            startTag = tagNumTag;
            endTag = "tagNumEnd";
        } else if ("chapter".equals(keyWord)) {
            startTag = chapterIndexTag;
            endTag = chapterIndexEndTag;
        } else {
            return null;
        }
        // The first occurrence of each tag is used, and a value is returned only when the end tag
        // comes after the start tag. Example: for
        // "...&chapterIndex=7chapterIndexEnd&bookFooterType=type_morebookFooterTypeEnd", "chapter"
        // yields "7" and "type" yields "type_more".
        start = detailUrl.indexOf(startTag);
        end = detailUrl.indexOf(endTag);
        if (end > start && end + endTag.length() <= detailUrl.length()) {
            return detailUrl.substring(start + startTag.length(), end).replace(startTag, "").replace(startTag, "");
        }
        return null;
    }

}
