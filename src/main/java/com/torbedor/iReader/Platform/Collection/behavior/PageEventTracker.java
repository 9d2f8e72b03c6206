/*
 * Static helpers that turn page-level show and click actions into analytics records. The first two
 * methods fill a string map with five fixed keys and hand it to BEvent together with true and
 * null. The rest fill an EventMapData, sometimes attach one ExposeBlock and an ext payload, and
 * pass it to Util.showEvent or Util.clickEvent. No state is kept between calls, so they can be
 * made in any order.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Map;

public class PageEventTracker {
    /**
     * Arguments go into the map as given, so a null argument becomes a null value under its key
     * rather than being dropped or replaced with "".
     */
    public static void showPageEvent(String page_type, String page_name, String page_key,
                                      String cli_res_type, String cli_res_id) {
        Map<String, String> record = new ArrayMap<>();
        record.put("page_type", page_type);
        record.put("page_name", page_name);
        record.put("page_key", page_key);
        record.put("cli_res_type", cli_res_type);
        record.put("cli_res_id", cli_res_id);
        BEvent.showEvent(record, true, null);
    }
    /**
     * Same five keys as showPageEvent; only the final BEvent call differs, marking the record as a
     * click instead of an exposure.
     */
    public static void clickPageEvent(String page_type, String page_name, String page_key,
                                       String cli_res_type, String cli_res_id) {
        Map<String, String> record = new ArrayMap<>();
        record.put("page_type", page_type);
        record.put("page_name", page_name);
        record.put("page_key", page_key);
        record.put("cli_res_type", cli_res_type);
        record.put("cli_res_id", cli_res_id);
        BEvent.clickEvent(record, true, null);
    }

    /**
     * Records the reading-settings popup as an expose event carrying a single block of type
     * "window" whose id and pos are empty.
     */
    public static void showReadingPopupExpose(String page_name, String page_key, String pos) {
        EventMapData customData = new EventMapData();
        customData.page_type = "reading";
        customData.page_name = page_name;
        customData.page_key = page_key;
        customData.cli_res_type = "expose";

        ExposeBlock block = new ExposeBlock();
        block.id = "";
        block.name = "设置弹窗";
        block.type = "window";
        block.pos = "";
        customData.blocks = new ArrayList<>();
        customData.blocks.add(block);

        ArrayMap<String, String> ext = new ArrayMap<>();
        // The position argument is not put on the block; it travels in ext under the key "page".
        ext.put("page", pos);

        customData.ext = ext;

        Util.showEvent(customData);
    }

    /**
     * Copies the page and block fields straight from the arguments. blocks is created only when
     * resBlock is non-null and then holds exactly that one block; with null, blocks keeps whatever
     * EventMapData initialises it to.
     */
    public static void clickBlockEvent(String page_type, String page_name, String page_key, String cli_res_type
        , String cli_res_name, String block_type, String block_name, ExposeBlock resBlock) {
        EventMapData customData = new EventMapData();
        customData.page_type = page_type;
        customData.page_name = page_name;
        customData.page_key = page_key;
        customData.cli_res_type = cli_res_type;
        customData.cli_res_name = cli_res_name;
        customData.block_type = block_type;
        customData.block_name = block_name;
        if (null != resBlock) {
            customData.blocks = new ArrayList<>();
            customData.blocks.add(resBlock);
        }
        Util.clickEvent(customData);
    }

    /**
     * Same as clickBlockEvent, plus ext typed as Object so callers may pass a map or any other
     * payload. A null ext leaves the field at its EventMapData default instead of overwriting it
     * with null.
     */
    public static void clickBlockEventWithExt(String page_type, String page_name, String page_key, String cli_res_type
            , String cli_res_name, String block_type, String block_name, ExposeBlock resBlock, Object ext) {
        EventMapData customData = new EventMapData();
        customData.page_type = page_type;
        customData.page_name = page_name;
        customData.page_key = page_key;
        customData.cli_res_type = cli_res_type;
        customData.cli_res_name = cli_res_name;
        customData.block_type = block_type;
        customData.block_name = block_name;
        if (null != resBlock) {
            customData.blocks = new ArrayList<>();
            customData.blocks.add(resBlock);
        }
        if (null != ext) {
            customData.ext = ext;
        }
        Util.clickEvent(customData);
    }

    /**
     * Fixed-value exposure for the account binding page: only page_type, page_name and
     * cli_res_type are set.
     */
    public static void showBindAccount() {
        EventMapData customData = new EventMapData();
        customData.page_type = "bind_account";
        customData.page_name = "账号绑定页";
        customData.cli_res_type = "show";

        Util.showEvent(customData);
    }

    /**
     * Uses the same page identity as showBindAccount, with cli_res_type "bind_suc", so the success
     * click is grouped with that page's exposure.
     */
    public static void clickBindSuccess() {
        EventMapData customData = new EventMapData();
        customData.page_type = "bind_account";
        customData.page_name = "账号绑定页";
        customData.cli_res_type = "bind_suc";
        customData.cli_res_name = "绑定成功";

        Util.clickEvent(customData);
    }

    /**
     * Fixed-value exposure for the reading settings page; clickSettingBlock reuses the same
     * page_type and page_name for its clicks.
     */
    public static void showReadingSettings() {
        EventMapData customData = new EventMapData();
        customData.page_type = "setting_reading";
        customData.page_name = "阅读设置页";
        customData.cli_res_type = "show";

        Util.showEvent(customData);
    }

    /**
     * Page identity is fixed to the reading settings page, and the block is built from the two
     * optional block arguments.
     */
    public static void clickSettingBlock(String cli_res_type, String cli_res_name, String block_type
            , String block_name) {
        EventMapData customData = new EventMapData();
        customData.page_type = "setting_reading";
        customData.page_name = "阅读设置页";
        customData.cli_res_type = cli_res_type;
        customData.cli_res_name = cli_res_name;

        // A block is added when at least one of type or name is non-empty; null or empty parts
        // become "". For example, block_type null with block_name "font" gives a block with type
        // "" and name "font", while both empty gives no block at all.
        if (!TextUtils.isEmpty(block_type) || !TextUtils.isEmpty(block_name)) {
            ExposeBlock exposeBlock = new ExposeBlock();
            exposeBlock.type = TextUtils.isEmpty(block_type) ? "" : block_type;
            exposeBlock.name = TextUtils.isEmpty(block_name) ? "" : block_name;
            customData.blocks = new ArrayList<>();
            customData.blocks.add(exposeBlock);
        }

        Util.clickEvent(customData);
    }

}
