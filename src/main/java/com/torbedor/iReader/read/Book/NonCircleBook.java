package com.torbedor.iReader.read.Book;

/** Marks books whose chapters end without the community card. */
public interface NonCircleBook {
}
