/*
 * The id, type and HTML bytes are fixed at construction; forbidSelfPage is the only field settable
 * later.
 */
package com.torbedor.iReader.JNI.ui;

/** A footer item the layout core appends to a chapter's end: its HTML (UTF-8 bytes). */
public class JNIChapterPatchItem {
    public final String id;
    public final String type;
    public final byte[] html;
    public boolean forbidSelfPage;

    public JNIChapterPatchItem(String id, String type, byte[] html) {
        this.id = id;
        this.type = type;
        this.html = html;
    }
}
