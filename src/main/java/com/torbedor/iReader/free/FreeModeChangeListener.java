/*
 * Callback pair that FreeModeManager calls, on whatever thread runs switchMode, once for each
 * actual mode change.
 */
package com.torbedor.iReader.free;

/** Told by FreeModeManager.switchMode when free mode is turned on or off. */
public interface FreeModeChangeListener {

    void onFreeModeOpened();

    void onFreeModeClosed();
}
