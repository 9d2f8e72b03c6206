/*
 * Base entry for chapter lists; subclasses such as ChmChapter add where the chapter's content
 * lives.
 */
package com.torbedor.iReader.JNI.parser;

/** One entry of a book's chapter list: its index and title. */
public class ChapterItem {
    public int mId;
    public String mName;

    public ChapterItem(int id, String name) {
        mId = id;
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
