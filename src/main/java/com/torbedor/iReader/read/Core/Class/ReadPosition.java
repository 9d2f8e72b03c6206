/*
 * BookBrowserFragment loads the url, then scrolls to these offsets once the page has loaded.
 */
package com.torbedor.iReader.read.Core.Class;

/** Where a web-page book opens: the page URL and its scroll offsets. */
public class ReadPosition {
    public String url;
    public float offsetX;
    public float offsetY;
}
