/*
 * A chapter-end ad and its rendering as an HTML fragment colored to match the reader's text.
 */
package com.torbedor.iReader.chapadv;

import android.text.TextUtils;

/** The ad shown at the end of a chapter (one-based): a title linking to a store page and a line of text. */
public class ChapAdvData {
    public int chapter;
    public String title;
    public String text;
    public String url;

    public String toHtml(int color) {
        return String.format("<div class=\"chap_adv\" style=\"color:#%06X\"><a href=\"%s\">%s</a><p>%s</p></div>",
                color & 0xFFFFFF, url == null ? "" : url.replace("http://", "iReaderStore://"),
                TextUtils.htmlEncode(String.valueOf(title)), TextUtils.htmlEncode(String.valueOf(text)));
    }
}
