/*
 * Stand-in for the app's native layout core (a JNI library that can't be had): it reads a plain-text book
 * into chapters (a line such as "第3章 …" or "Chapter 3 …" starts one) and lays a chapter out as HTML with the
 * RenderConfig's font size and colours, appending the footer items that the chapter-patch callback returns.
 */
package com.torbedor.iReader.JNI;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.net.NetConfig;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class core {
    private static final Pattern HEADING = Pattern.compile("\\s*(第[0-9零一二三四五六七八九十百千]+[章回节卷]|Chapter\\s+\\d+).{0,40}",
            Pattern.CASE_INSENSITIVE);

    private final List<String> titles = new ArrayList<>();
    private final List<String> bodies = new ArrayList<>();
    private final RenderConfig renderConfig = new RenderConfig();
    private JNIChapterPatchLoadCallback patchCallback;
    private BookInfo bookInfo;
    private int current;

    public static long getTimeStamp() {
        return System.currentTimeMillis() + NetConfig.serverTimeOffset;
    }

    public synchronized boolean openBook(String file, String charset, int bookType) {
        String text;
        try {
            text = new String(Files.readAllBytes(new File(file).toPath()),
                    TextUtils.isEmpty(charset) ? StandardCharsets.UTF_8 : Charset.forName(charset));
        } catch (Exception e) {
            return false;
        }
        titles.clear();
        bodies.clear();
        StringBuilder body = new StringBuilder();
        String title = null;
        for (String line : text.replace("\uFEFF", "").split("\r?\n")) {
            if (HEADING.matcher(line).matches()) {
                addChapter(title, body);
                title = line.trim();
            } else {
                body.append(line).append('\n');
            }
        }
        addChapter(title, body);
        bookInfo = new BookInfo(bookType);
        current = 0;
        return !bodies.isEmpty();
    }

    private void addChapter(String title, StringBuilder body) {
        if (title != null || body.toString().trim().length() > 0) {
            titles.add(title == null ? "" : title);
            bodies.add(body.toString());
        }
        body.setLength(0);
    }

    public BookInfo getBookInfo() {
        return bookInfo;
    }

    public RenderConfig getRenderConfig() {
        return renderConfig;
    }

    public void setChapterPatchLoadCallback(JNIChapterPatchLoadCallback cb) {
        patchCallback = cb;
    }

    public synchronized int getChapterCount() {
        return bodies.size();
    }

    public synchronized String getChapterTitle(int index) {
        return index >= 0 && index < titles.size() ? titles.get(index) : null;
    }

    public synchronized int getChapterCatalogIndex(int layoutIndex) {
        return layoutIndex >= 0 && layoutIndex < bodies.size() ? layoutIndex : -1;
    }

    public synchronized int getCurrentChapter() {
        return current;
    }

    public String layoutChapter(int index) {
        String title, body;
        synchronized (this) {
            if (index < 0 || index >= bodies.size()) return null;
            current = index;
            title = titles.get(index);
            body = bodies.get(index);
        }
        StringBuilder html = new StringBuilder();
        html.append(String.format("<div data-chapter=\"%d\" style=\"font-size:%dpx;color:#%06X;background:#%06X\">",
                index + 1, renderConfig.getDefFontSize(), renderConfig.getFontColor() & 0xFFFFFF,
                renderConfig.getBgColor() & 0xFFFFFF));
        if (!title.isEmpty()) html.append("<h3>").append(TextUtils.htmlEncode(title)).append("</h3>");
        for (String p : body.split("\n")) {
            if (p.trim().length() > 0) html.append("<p>").append(TextUtils.htmlEncode(p.trim())).append("</p>");
        }
        html.append("</div>");
        JNIChapterPatchLoadCallback cb = patchCallback;
        List<JNIChapterPatchItem> items = cb == null ? null : cb.loadChapterFooter(index);
        if (items != null) {
            for (JNIChapterPatchItem item : items) html.append(new String(item.html, StandardCharsets.UTF_8));
        }
        return html.toString();
    }

    public synchronized void close() {
        titles.clear();
        bodies.clear();
        patchCallback = null;
    }
}
