package com.torbedor.iReader.JNI.runtime;

/** A highlighted passage of a book and its colour. */
public class BookHighLight {
    public long id;
    public String positionStart;
    public String positionEnd;
    public int color;
}
