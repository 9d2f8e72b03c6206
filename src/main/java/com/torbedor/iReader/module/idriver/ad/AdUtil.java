/*
 * Decides whether a chapter ends with an ad footer and fetches the footer HTML from the ad view.
 */
package com.torbedor.iReader.module.idriver.ad;

/**
 * Chapter-end ad footer helpers.
 */
public class AdUtil {
    /** adFooterState: every how many chapters the footer shows (0: never). */
    public static boolean isShowAdFooter(IAdView adView, int chapterIndex, int adFooterState) {
        // Chapters are counted from one: with adFooterState 3, indexes 2, 5 and 8 show the footer,
        // and a negative index never does.
        return adFooterState > 0 && chapterIndex >= 0 && (chapterIndex + 1) % adFooterState == 0;
    }

    public static String getAdFooterHtml(IAdView adView, int chapterIndex) {
        return adView.getFooterHtml(chapterIndex);
    }
}
