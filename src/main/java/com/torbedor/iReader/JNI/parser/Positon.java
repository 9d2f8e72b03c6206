package com.torbedor.iReader.JNI.parser;

/** A position in a laid-out book (no book type parses one yet). */
public class Positon {
}
