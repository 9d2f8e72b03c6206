/*
 * Static helpers that build reading-related analytics records for the reader, bookshelf, price
 * alerts, cover change, reward video, similar-book recommendations and a switch popup. Two routes
 * are used: showEventMap and clickEventMap pass a flat string map to BEvent, and every other
 * method fills an EventMapData and hands it to Util.showEvent or Util.clickEvent. Exposures
 * usually set cli_res_type to "expose" and describe what was shown with ExposeBlock and,
 * sometimes, nested BlockRes entries. Clicks use the cli_res and block fields instead. No state is
 * kept between calls.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.chaprec.ChapterRec;
import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReadingEventTracker {

    /**
     * Map form of an exposure event: the five arguments are stored unchanged under their own
     * names, nulls included.
     */
    public static void showEventMap(String page_type, String page_name, String page_key,
                                        String cli_res_type, String cli_res_id) {
        Map<String, String> customData = new ArrayMap<>();
        customData.put("page_type", page_type);
        customData.put("page_name", page_name);
        customData.put("page_key", page_key);
        customData.put("cli_res_type", cli_res_type);
        customData.put("cli_res_id", cli_res_id);
        BEvent.showEvent(customData, true, null);
    }

    /**
     * Click counterpart of showEventMap with the same five keys; only the BEvent method called
     * differs.
     */
    public static void clickEventMap(String page_type, String page_name, String page_key,
                                       String cli_res_type, String cli_res_id) {
        Map<String, String> customData = new ArrayMap<>();
        customData.put("page_type", page_type);
        customData.put("page_name", page_name);
        customData.put("page_key", page_key);
        customData.put("cli_res_type", cli_res_type);
        customData.put("cli_res_id", cli_res_id);

        BEvent.clickEvent(customData, true, null);
    }

    /**
     * 休息提醒
     */
    public static void showRestReminder(String page_name, String page_key) {
        // Exposure of the rest reminder inside the reader, with a single block that carries only a
        // name.
        EventMapData customData = new EventMapData();
        customData.page_type = "reading";
        // A null or empty page name is stored as "", while page_key is passed through unchanged
        // and may stay null.
        customData.page_name = TextUtils.isEmpty(page_name) ? "" : page_name;
        customData.page_key = page_key;
        customData.cli_res_type = "expose";

        ExposeBlock block = new ExposeBlock();
        block.id = "";
        block.name = "休息提醒";
        block.type = "";
        block.pos = "";
        customData.blocks = new ArrayList<>();
        customData.blocks.add(block);

        Util.showEvent(customData);
    }

    /**
     * The content type goes into ext under "type", not into any top-level field, and no block is
     * attached.
     */
    public static void clickKnowReading(String pageName, String pageKey, String contentType) {
        EventMapData customData = new EventMapData();
        customData.page_type = "reading";
        customData.page_name = pageName;
        customData.page_key = pageKey;
        customData.cli_res_type = "know";

        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type", contentType);

        customData.ext = ext;
        Util.clickEvent(customData);

    }

    /**
     * The caller chooses cli_res_type. The entry point that opened the page is carried in ext
     * under "entry", so clicks from different entries can be told apart.
     */
    public static void clickReadPreference(String cli_res_type, String entry) {
        EventMapData customData = new EventMapData();
        customData.page_type = "read_prefer";
        customData.page_name = "阅读偏好页面";
        customData.cli_res_type = cli_res_type;

        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("entry", entry);
        customData.ext = ext;
        Util.clickEvent(customData);
    }


    /**
     * All click fields come from the arguments. ext is created only when contentType is non-empty,
     * so a null or "" type leaves ext at its EventMapData default rather than sending an empty
     * "type" value.
     */
    public static void clickBookshelfBlock(String cli_res_type, String id, String name, String block_type, String block_name,String contentType) {
        EventMapData customData = new EventMapData();
        customData.page_type = "bookshelf";
        customData.page_name = "书架页";
        customData.cli_res_type = cli_res_type;
        customData.cli_res_id = id;
        customData.cli_res_name = name;
        customData.block_type = block_type;
        customData.block_name = block_name;
        if(!TextUtils.isEmpty(contentType)){
            ArrayMap<String, String> ext = new ArrayMap<>();
            ext.put("type", contentType);
            customData.ext = ext;
        }

        Util.clickEvent(customData);
    }

    /**
     * 降价提醒
     */
    public static void clickReducePrice(String cli_res_type, String id, String name) {
        // No page_key, block or ext is set; the reduce-price page is identified only by its fixed
        // page_type and page_name.
        EventMapData customData = new EventMapData();
        customData.page_type = "reduce_price";
        customData.page_name = "降价提醒";
        customData.cli_res_type = cli_res_type;
        customData.cli_res_id = id;
        customData.cli_res_name = name;

        Util.clickEvent(customData);
    }

    /**
     * Exposure of the digest page link. Without digestInfo, the event still goes out, but with no
     * block.
     */
    public static void showDigestLink(String pageName, String page_key, SignData.SignDigestInfo digestInfo) {
        EventMapData customData = new EventMapData();
        customData.page_type = "digest";
        customData.page_name = TextUtils.isEmpty(pageName) ? "" : pageName;
        customData.page_key = page_key;
        customData.cli_res_type = "expose";

        if (null != digestInfo) {
            ExposeBlock block = new ExposeBlock();
            // An id of exactly "-1" is sent as "", so that value never reaches the record; any
            // other id, including null, is copied as is.
            block.id = TextUtils.equals(digestInfo.id, "-1") ? "" : digestInfo.id;
            block.name = "降价提醒";
            block.type = "link";
            block.pos = "";
            customData.blocks = new ArrayList<>();
            customData.blocks.add(block);
        }

        Util.showEvent(customData);
    }

    /**
     * Exposure on the bookshelf page where cli_res_id comes from the argument and cli_res_name is
     * a fixed label.
     */
    public static void showReducePriceBook(String id, String name) {
        EventMapData customData = new EventMapData();
        customData.page_type = "bookshelf";
        customData.page_name = "书架页";
        customData.cli_res_type = "expose";
        customData.cli_res_id = id;
        customData.cli_res_name = "降价书籍";

        Util.showEvent(customData);
    }

    /**
     * The click position string becomes cli_res_type, and ext always carries type "edit".
     */
    public static void clickChangeCover(String clickPos, String id) {
        EventMapData customData = new EventMapData();
        customData.page_type = "change_cover";
        customData.page_name = "更换封面";
        customData.cli_res_type = clickPos;
        customData.cli_res_id = id;

        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type", "edit");
        customData.ext = ext;

        Util.clickEvent(customData);
    }

    /**
     * The integer position is turned into page_key text, for example 12 becomes "12". ext is set
     * to an empty map, so the field is present but carries no entries.
     */
    public static void clickReadingClose(String pageName, int position) {
        EventMapData customData = new EventMapData();
        customData.page_type = "reading";
        customData.page_name = pageName;
        customData.page_key = String.valueOf(position);
        customData.cli_res_type = "close";
        customData.ext = new ArrayMap<>();
        Util.clickEvent(customData);
    }

    /**
     * 激励视频曝光
     */
    public static void showRewardVideo(String pageName, String id, String pos) {
        // The ad is described twice: as a block of type "ad" and as one nested BlockRes of type
        // "ad", with all ids, names and positions left empty. The caller's id becomes page_key and
        // pos travels in ext under "ad_pos".
        EventMapData customData = new EventMapData();
        customData.page_type = "reading";
        customData.page_name = pageName;
        customData.page_key = id;
        customData.cli_res_type = "expose";

        ExposeBlock block = new ExposeBlock();
        block.id = "";
        block.name = "激励视频";
        block.type = "ad";
        block.pos = "";

        List<BlockRes> resLists = new ArrayList<>();
        BlockRes res = new BlockRes();
        res.id = "";
        res.name = "";
        res.type = "ad";
        res.pos = "";
        resLists.add(res);

        block.res = resLists;

        customData.blocks = new ArrayList<>();
        customData.blocks.add(block);

        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("ad_pos", pos);
        customData.ext = ext;
        Util.showEvent(customData);
    }

    /**
     * 激励视频点击调用
     */
    public static void clickRewardVideo(String pageName, String id, String pos, String source) {
        // Every cli_res and block field is set explicitly, with empty strings where there is no
        // value, rather than left at the EventMapData defaults.
        EventMapData customData = new EventMapData();
        customData.page_type = "reading";
        customData.page_name = pageName;
        customData.page_key = id;
        customData.cli_res_type = "ad";
        customData.cli_res_id = "";
        customData.cli_res_name = "";
        customData.cli_res_pos = "";
        customData.block_type = "ad";
        customData.block_id = "";
        customData.block_name = "激励视频";
        customData.block_pos = "";

        ArrayMap<String, String> ext = new ArrayMap<>();
        // The ad source and position both travel in ext, so one ext map holds the two keys
        // "ad_source" and "ad_pos".
        ext.put("ad_source", source);
        ext.put("ad_pos", pos);
        customData.ext = ext;
        Util.clickEvent(customData);
    }

    /**
     * 相似剧情：1）曝光2) 点击标签3）点击更多4）点击书籍
     */
    public static void showSimilarBookExpose(String pageName, ChapterRec.LocalBookRecommendBean.BooksBean bean, boolean isSimilar) {
        // bean must be non-null because its id and title are read without a check. The record
        // holds one "similar_book" block that wraps one BlockRes of type "bk" for the book.
        EventMapData customData = new EventMapData();
        customData.page_type = "reading";
        customData.page_name = pageName;
        customData.page_key = "";
        customData.cli_res_type = "expose";

        ExposeBlock block = new ExposeBlock();
        block.id = "";
        block.name = "相似免费书";
        block.type = "similar_book";
        block.pos = "";

        List<BlockRes> resLists = new ArrayList<>();
        BlockRes res = new BlockRes();
        // Appending "" turns the id into its text form whatever getId returns, for example 123
        // becomes "123".
        res.id = bean.getId() + "";
        res.name = bean.getTitle();
        res.type = "bk";
        res.pos = "";
        resLists.add(res);

        block.res = resLists;

        customData.blocks = new ArrayList<>();
        customData.blocks.add(block);

        ArrayMap<String, String> ext = new ArrayMap<>();
        // isSimilar is encoded as the string "1" or "0" under "is_tag".
        if (isSimilar) {
            ext.put("is_tag", "1");
        } else {
            ext.put("is_tag", "0");
        }
        customData.ext = ext;

        Util.showEvent(customData);
    }

    /**
     * Click on the add-to-bookshelf control of a recommended book; bean is dereferenced, so it
     * must be non-null, and its id is stringified as in showSimilarBookExpose.
     */
    public static void clickJoinBookshelf(String pageName, ChapterRec.LocalBookRecommendBean.BooksBean bean) {
        EventMapData customData = new EventMapData();
        customData.page_type = "reading";
        customData.page_name = pageName;
        customData.cli_res_type = "join_bookshelf";
        customData.cli_res_id = bean.getId() + "";
        customData.cli_res_name = bean.getTitle();
        customData.block_type = "similar_book";
        customData.block_name = "相似免费书";

        Util.clickEvent(customData);
    }

    /**
     * Click on the "more" control of the similar-book block. Every value sent is a constant apart
     * from pageName, and cli_res_id is always "".
     */
    public static void clickSimilarMore(String pageName, ChapterRec.LocalBookRecommendBean.BooksBean bean) {
        EventMapData customData = new EventMapData();
        customData.page_type = "reading";
        customData.page_name = pageName;
        customData.cli_res_type = "more";
        customData.cli_res_id = "";
        customData.cli_res_name = "更多";
        customData.block_type = "similar_book";
        customData.block_name = "相似免费书";

        Util.clickEvent(customData);
    }

    /**
     * A null or empty tag id is sent as "", while the title is copied as is. pos is the tag's
     * position within the block.
     */
    public static void clickSimilarTag(String pageName, ChapterRec.LocalBookRecommendBean.BooksBean.TagsBean bean, String pos) {
        EventMapData customData = new EventMapData();
        customData.page_type = "reading";
        customData.page_name = pageName;
        customData.cli_res_type = "tag";

        customData.cli_res_id = TextUtils.isEmpty(bean.getId()) ? "" : bean.getId();
        customData.cli_res_name = bean.getTitle();
        customData.cli_res_pos = pos;
        customData.block_type = "similar_book";
        customData.block_name = "相似免费书";

        Util.clickEvent(customData);
    }

    /**
     * Click on a recommended book itself, with cli_res_type "bk" matching the BlockRes type used
     * in showSimilarBookExpose.
     */
    public static void clickSimilarBook(String pageName, ChapterRec.LocalBookRecommendBean.BooksBean bean) {
        EventMapData customData = new EventMapData();
        customData.page_type = "reading";
        customData.page_name = pageName;
        customData.cli_res_type = "bk";
        customData.cli_res_id = bean.getId() + "";
        customData.cli_res_name = bean.getTitle();
        customData.block_type = "similar_book";
        customData.block_name = "相似免费书";

        Util.clickEvent(customData);
    }

    /**
     * 切换成功弹框
     */
    public static void showSwitchPopup() {
        // Exposure of the bottom popup shown after a successful switch. It is identified only by
        // its fixed window page type and name, with an empty page_key.
        EventMapData customData = new EventMapData();
        customData.page_type = "window";
        customData.page_name = "切换成功底部弹窗";
        customData.page_key = "";
        customData.cli_res_type = "expose";

        Util.showEvent(customData);
    }

    /**
     * Click on the popup's "more" control, using the same page identity as showSwitchPopup.
     */
    public static void clickSwitchPopupMore() {
        EventMapData customData = new EventMapData();
        customData.page_type = "window";
        customData.page_name = "切换成功底部弹窗";
        customData.page_key = "";
        customData.cli_res_type = "more";

        Util.clickEvent(customData);
    }
}
