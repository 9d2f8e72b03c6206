/*
 * Opens a CHM file into memory and answers questions about it through Apache Tika's ChmExtractor.
 * open only reads the bytes. list builds the extractor and an index of entries keyed by
 * lower-cased path with one leading slash, and every other method relies on that index. parse
 * takes the home page, the .hhc path and the charset from the #SYSTEM entry, and parseFallback
 * guesses the first two from entry names. Pages are then read one at a time with findResource and
 * writeResource, or all extracted under a cache directory for file URLs.
 */
package chm;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;

import org.apache.tika.parser.chm.accessor.DirectoryListingEntry;
import org.apache.tika.parser.chm.core.ChmExtractor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads a CHM archive with Tika's ChmExtractor: home page, .hhc and language from #SYSTEM or the entry names. */
public class ChmParser {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Keyed by key(name), so lookups ignore case and a leading slash; insertion order follows the
     * archive's listing.
     */
    private final Map<String, DirectoryListingEntry> entries = new LinkedHashMap<>();
    private byte[] data;
    private String file;
    private String cacheDir;
    private ChmExtractor extractor;
    private String homePage;
    private String hhc;
    /**
     * Charset used to decode topic titles; it stays at this default unless #SYSTEM supplies a
     * language record.
     */
    private String charset = "windows-1252";

    public void open(String chmFile, String cacheDir) throws IOException {
        data = Files.readAllBytes(new File(chmFile).toPath());
        file = chmFile;
        this.cacheDir = cacheDir;
    }

    private boolean list() {
        // Built once per open; repeat calls reuse the extractor and the index until close clears
        // them.
        if (extractor != null) return true;
        if (data == null) return false;
        try {
            extractor = new ChmExtractor(new ByteArrayInputStream(data));
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
        for (DirectoryListingEntry e : extractor.getChmDirList().getDirectoryListingEntryList()) {
            entries.put(key(e.getName()), e);
        }
        return true;
    }

    private static String key(String path) {
        // Example: "Topics/Intro.HTM" and "/topics/intro.htm" both give "/topics/intro.htm".
        return "/" + (path.startsWith("/") ? path.substring(1) : path).toLowerCase(Locale.US);
    }

    public boolean parse() {
        if (!list()) return false;
        DirectoryListingEntry sys = entries.get("/#system");
        if (sys == null) return false;
        // The entry's bytes start at the directory's data offset plus the entry's own offset; p
        // skips their first 4 bytes, and end is clamped to the array length.
        int p = (int) (extractor.getChmDirList().getDataOffset() + sys.getOffset()) + 4;
        int end = Math.min(data.length, p - 4 + sys.getLength());
        // Each record is a 16-bit code, a 16-bit length and that many bytes; the loop stops when a
        // header or a record body would run past end.
        while (p + 4 <= end) {
            int code = u16(p), len = u16(p + 2);
            if (p + 4 + len > end) break;
            // ISO-8859-1 maps each byte to one char, so no record bytes are lost; the NUL
            // terminator and the text after it are cut.
            String value = new String(data, p + 4, len, StandardCharsets.ISO_8859_1).replaceAll("\0.*$", "");
            if (code == 0) hhc = value;
            else if (code == 2) homePage = value;
            else if (code == 4 && len >= 4) charset = charsetOf(u16(p + 4));
            p += 4 + len;
        }
        // A missing .hhc or charset record still counts as success; only a missing home page
        // fails.
        return homePage != null;
    }

    public boolean parseFallback(boolean requireHtml) {
        if (!list()) return false;
        for (DirectoryListingEntry e : entries.values()) {
            String n = e.getName().toLowerCase(Locale.US);
            // substring(1) drops the entry name's leading slash. The first match in listing order
            // wins, and values that parse already set are kept.
            if (homePage == null && (n.endsWith(".htm") || n.endsWith(".html"))) homePage = e.getName().substring(1);
            if (hhc == null && n.endsWith(".hhc")) hhc = e.getName().substring(1);
        }
        // With requireHtml false this succeeds whenever the archive could be listed, even if no
        // page was found.
        return homePage != null || !requireHtml;
    }

    private int u16(int p) {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        return (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8;
    }

    private static String charsetOf(int lcid) {
        // Ids not listed fall back to windows-1252, the same value the field starts with.
        switch (lcid) {
            case 0x0804: case 0x1004: return "GBK";
            case 0x0404: case 0x0C04: case 0x1404: return "Big5";
            case 0x0411: return "Shift_JIS";
            case 0x0412: return "EUC-KR";
            case 0x0419: case 0x0422: case 0x0402: return "windows-1251";
            default: return "windows-1252";
        }
    }

    public String getCharset() {
        return charset;
    }

    public String getHomePage() {
        return homePage;
    }

    public boolean hasHhc() {
        // The path from #SYSTEM is also checked against the index, since it may name an entry the
        // archive does not hold.
        return hhc != null && entries.containsKey(key(hhc));
    }

    public boolean extractHhc(String targetPath) {
        // With no hhc path findResource returns null and no file is created; an IOException during
        // the write can leave the target partly written.
        ChmResource r = findResource(hhc);
        if (r == null) return false;
        try (OutputStream out = new FileOutputStream(targetPath)) {
            writeResource(out, r);
            return true;
        } catch (IOException e) {
            LOG.e(e);
            return false;
        }
    }

    public void buildTopics(ArrayList<ChapterItem> out) {
        for (DirectoryListingEntry e : entries.values()) {
            String n = e.getName();
            // Keeps only .htm and .html entries whose name after the slash does not start with #
            // or $.
            if (!n.toLowerCase(Locale.US).matches("/[^#$].*\\.html?")) continue;
            String title = n.substring(n.lastIndexOf('/') + 1);
            try {
                // The whole entry is decoded in the book's charset to find its title; a blank
                // title, no title, or a failed extraction keeps the file name.
                Matcher m = TITLE.matcher(new String(extract(e), charset));
                if (m.find() && !m.group(1).trim().isEmpty()) title = m.group(1).trim();
            } catch (IOException ex) {
                LOG.e(ex);
            }
            // Ids continue from out's current size, so topics can be appended after chapters
            // already in the list.
            out.add(new ChmChapter(out.size(), title, n.substring(1)));
        }
    }

    public ChmResource findResource(String url) {
        DirectoryListingEntry e = url == null ? null : entries.get(key(url));
        return e == null ? null : new ChmResource(e);
    }

    public void writeResource(OutputStream out, ChmResource res) throws IOException {
        out.write(extract(res.entry));
        out.flush();
    }

    private byte[] extract(DirectoryListingEntry e) throws IOException {
        // Empty entries are answered without asking the extractor.
        if (e.getLength() == 0) return new byte[0];
        try {
            return extractor.extractChmEntry(e);
        } catch (Exception ex) {
            // Extractor failures are wrapped, so callers handle only IOException.
            throw new IOException(ex);
        }
    }

    public String getUrlPrefix() {
        return "file://" + cacheDir + "chm" + File.separator + MD5.md5(file) + File.separator;
    }

    public int getUrlPrefixLength() {
        return getUrlPrefix().length();
    }

    public String getLocalUrl(String path) {
        // Whether the directory exists is the only check; once it exists, even partly filled,
        // nothing is extracted again.
        File dir = new File(getUrlPrefix().substring("file://".length()));
        if (!dir.isDirectory()) {
            for (DirectoryListingEntry e : entries.values()) {
                // Entries whose name starts with # or $ after the slash, and names ending in a
                // slash, are not written.
                if (!e.getName().matches("/[^#$].*[^/]")) continue;
                File f = new File(dir, e.getName().substring(1));
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    out.write(extract(e));
                } catch (IOException ex) {
                    // A failed entry is logged and skipped, and the remaining entries are still
                    // written.
                    LOG.e(ex);
                }
            }
        }
        // The URL is returned whether or not that path was extracted.
        return getUrlPrefix() + (path.startsWith("/") ? path.substring(1) : path);
    }

    public void close() {
        // After close, parse and parseFallback return false until open is called again; homePage,
        // hhc and charset keep their values.
        extractor = null;
        entries.clear();
        data = null;
    }
}
