/*
 * Builds an exposure event for the chapter patch block of a reading page, keyed by book id and
 * name, and hands it to Util.showEvent.
 */
package chappatch;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

/** Reports the display of a chapter patch. */
public class ChapPatchReporter {
    public static void reportShow(int bookId, String bookName) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = bookName;
        data.page_key = String.valueOf(bookId);
        data.cli_res_type = "expose";
        data.block_type = "chap_patch";
        Util.showEvent(data);
    }
}
