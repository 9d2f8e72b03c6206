/*
 * Answers, by position name, whether it is circular, its circular indexes and its ad sources.
 */
package com.torbedor.iReader.module.idriver.ad;

/**
 * Ad configuration per position.
 */
public interface IAdBinder {
    boolean isCircular(String position);

    int[] circularIndexes(String position);

    String[] getAdSource(String position);
}
