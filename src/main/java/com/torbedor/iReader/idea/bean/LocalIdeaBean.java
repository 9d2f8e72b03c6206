package com.torbedor.iReader.idea.bean;

/** A reader's note on a passage of a book (no book type keeps notes yet). */
public class LocalIdeaBean {
}
