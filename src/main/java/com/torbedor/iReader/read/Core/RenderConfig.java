/*
 * Values are fixed per instance, with no setters.
 */
package com.torbedor.iReader.read.Core;

import android.content.res.Resources;

/** How the layout core renders text: default font size (px) and the page's colours (ARGB). */
public class RenderConfig {
    /**
     * 16 scaled by the system display density and rounded, e.g. density 2.75 gives 44 px.
     */
    private int defFontSize = Math.round(16 * Resources.getSystem().getDisplayMetrics().density);
    private int bgColor = 0xFFF6F1E1;
    private int fontColor = 0xFF333333;

    public int getDefFontSize() {
        return defFontSize;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getFontColor() {
        return fontColor;
    }
}
