/*
 * Callback surface through which SignController pushes state changes and popup requests to the UI.
 */
package com.torbedor.iReader.sign;

/** UI side of SignController: told when sign, digest or rec data changed. */
public interface SignListener {
    /** 1 digest, 2 rec data, 4 sign data, 7 midnight reset. */
    void onStateChanged(int state);

    void onHeadRecommendDisabled();

    boolean isPopupShown();

    void showPopup();
}
