package com.torbedor.iReader.module.idriver.ad;

/**
 * The reader's chapter-end ad view of the ad plugin.
 */
public interface IAdView {
    /** The footer HTML of the ad for a chapter; empty when it has none. */
    String getFooterHtml(int chapterIndex);
}
