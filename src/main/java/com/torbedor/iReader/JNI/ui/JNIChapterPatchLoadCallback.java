/*
 * Implementations return the footer items of one chapter; ChapPatchManager.getPatchItem builds one
 * such item.
 */
package com.torbedor.iReader.JNI.ui;

import java.util.List;

/** Asked by the layout core for the footer items of each chapter it lays out (zero-based index). */
public interface JNIChapterPatchLoadCallback {
    List<JNIChapterPatchItem> loadChapterFooter(int chapterIndex);
}
