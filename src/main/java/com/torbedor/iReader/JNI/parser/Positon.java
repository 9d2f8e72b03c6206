package com.torbedor.iReader.JNI.parser;

/** A position in a laid-out book: chapter index and character offset in it. */
public class Positon {
    public int chapterIndex;
    public int offset;
}
