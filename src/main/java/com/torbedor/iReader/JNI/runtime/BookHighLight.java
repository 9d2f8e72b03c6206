package com.torbedor.iReader.JNI.runtime;

/** A highlighted passage of a book (no book type keeps highlights yet). */
public class BookHighLight {
}
