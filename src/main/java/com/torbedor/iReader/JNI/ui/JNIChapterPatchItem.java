package com.torbedor.iReader.JNI.ui;

/** A footer item the layout core appends to a chapter's end: its HTML (UTF-8 bytes). */
public class JNIChapterPatchItem {
    public final String id;
    public final String type;
    public final byte[] html;
    /** Server footers set this: the item stays on the chapter's last page instead of taking its own. */
    public boolean forbidSelfPage;

    public JNIChapterPatchItem(String id, String type, byte[] html) {
        this.id = id;
        this.type = type;
        this.html = html;
    }
}
