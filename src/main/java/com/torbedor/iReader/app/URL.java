package com.torbedor.iReader.app;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.RequestSigner;
import com.torbedor.iReader.tools.DATE;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import es.UrlParamBuilder;

/** Server URLs, all built on URL_BASE_PHP (system property "ireader.server", default the replacement server). */
public class URL {
    public static final String URL_BASE_PHP = System.getProperty("ireader.server", "http://127.0.0.1:" + 18321);

    public static final String URL_BOOK_BBS = URL_BASE_PHP + "/reading/bbs?bookId=";
    public static final String URL_READING_FOOTER = URL_BASE_PHP + "/reading/footer?bookId=";
    public static final String URL_READING_CHAP_ADV = URL_BASE_PHP + "/reading/chap_adv?bookId=";
    public static final String URL_READING_CHAP_PATCH = URL_BASE_PHP + "/reading/chap_patch?bookId=";
    public static final String URL_READING_LOCAL_REC = URL_BASE_PHP + "/reading/local_rec?name=";
    public static final String URL_READING_DOWNLOAD = URL_BASE_PHP + "/reading/download?bookId=";
    public static final String URL_BOOKSHELF_DIGEST_LIST = URL_BASE_PHP + "/sign/digest";
    public static final String URL_BOOKSHELF_DIGEST_READTIME = URL_BASE_PHP + "/sign/readtime";
    public static final String URL_CALENDAR = URL_BASE_PHP + "/sign/calendar?";
    public static final String URL_FREE_MODE_SIGN_JUMP_DEFAULT = URL_BASE_PHP + "/sign/freepage";
    public static final String URL_REC_BOOK_DESC = URL_BASE_PHP + "/sign/recbook?";
    public static final String URL_SIGN_DATA = URL_BASE_PHP + "/sign/data";
    public static final String URL_SIGN_JUMP_DEFAULT = URL_BASE_PHP + "/sign/page";
    public static final String URL_BOOK_COVER = URL_BASE_PHP + "/sign/cover";
    public static final String URL_PRICE_REMIND_PAGE = URL_BASE_PHP + "/sign/price_remind_page";
    public static final String URL_PRICE_REMIND_LIST = URL_BASE_PHP + "/sign/price_remind";
    public static final String REWARD_VIDEO_REPORT = URL_BASE_PHP + "/reward/report";
    public static final String URL_REWARD_CONFIG = URL_BASE_PHP + "/reward/config";
    public static final String URL_ANALYTICS_UPLOAD = URL_BASE_PHP + "/analytics/upload";
    public static final String URL_MESSAGE_COUNT = URL_BASE_PHP + "/analytics/msg_count";
    public static final String URL_MESSAGE_PAGE = URL_BASE_PHP + "/analytics/msg_page";
    public static final String URL_FREE_MODE_INFO = URL_BASE_PHP + "/free/info";
    public static final String URL_FREE_MODE_SWITCH = URL_BASE_PHP + "/free/switch?mode=";
    public static final String URL_PAGE_TAB = URL_BASE_PHP + "/page/tab?name=";

    /** Adds usr, timestamp and the signature of all the URL's parameters. */
    public static String appendURLParam(String url) {
        return append(url, true);
    }

    /** Adds usr and timestamp. */
    public static String appendURLParamNoSign(String url) {
        return append(url, false);
    }

    private static String append(String url, boolean sign) {
        if (url == null) return null;
        Map<String, String> added = new LinkedHashMap<>();
        added.put("usr", Account.getInstance().getUserName());
        added.put("timestamp", String.valueOf(DATE.getFixedTimeStamp()));
        if (sign) {
            Map<String, String> all = queryOf(url);
            all.putAll(added);
            RequestSigner.addSign(all);
            added.put("sign", all.get("sign"));
        }
        String sep = url.indexOf('?') < 0 ? "?" : url.endsWith("?") || url.endsWith("&") ? "" : "&";
        return url + sep + UrlParamBuilder.buildQuery(added, "");
    }

    private static Map<String, String> queryOf(String url) {
        Map<String, String> map = new LinkedHashMap<>();
        int q = url.indexOf('?');
        if (q < 0) return map;
        for (String pair : url.substring(q + 1).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
