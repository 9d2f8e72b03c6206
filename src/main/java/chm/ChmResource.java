/*
 * Wraps one archive entry for ChmParser.writeResource and exposes only its byte length outside the
 * package.
 */
package chm;

import org.apache.tika.parser.chm.accessor.DirectoryListingEntry;

/** An entry of a CHM archive found by ChmParser.findResource. */
public class ChmResource {
    public final int length;
    final DirectoryListingEntry entry;

    ChmResource(DirectoryListingEntry entry) {
        this.entry = entry;
        this.length = entry.getLength();
    }
}
