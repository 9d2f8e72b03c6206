/*
 * A ChapterItem that also carries its page path inside the archive, which ChmParser.findResource
 * or getLocalUrl can resolve.
 */
package chm;

import com.torbedor.iReader.JNI.parser.ChapterItem;

/** A chapter of a CHM book: its title and the page (path inside the archive, no leading slash). */
public class ChmChapter extends ChapterItem {
    private final String url;

    public ChmChapter(int id, String name, String url) {
        super(id, name);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
