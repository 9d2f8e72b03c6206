/*
 * BookBrowserFragment.getReadController returns null, so callers must allow for none.
 */
package com.torbedor.iReader.read.ui;

/** Drives reading by itself (read aloud, auto page turn) while active; nothing starts one yet. */
public interface ReadController {
    boolean isActive();
}
