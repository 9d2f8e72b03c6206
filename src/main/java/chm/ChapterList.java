/*
 * Builds a CHM book's chapter list from its .hhc sitemap file. parseHhc decodes the whole file in
 * the given charset, finds each text/sitemap object and takes its Name and Local params. Objects
 * that lack either one are skipped, and ids run from 0 in file order.
 */
package chm;

import android.text.Html;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The chapters of a CHM book, read from its .hhc sitemap (each text/sitemap object's Name and Local). */
public class ChapterList {
    private static final Pattern OBJECT = Pattern.compile("<object[^>]*text/sitemap[^>]*>(.*?)</object>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches only a name attribute followed by a double-quoted value attribute; a param in any
     * other form is not picked up.
     */
    private static final Pattern PARAM = Pattern.compile(
            "<param\\s+name\\s*=\\s*\"(name|local)\"\\s+value\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private final ArrayList<ChapterItem> chapters = new ArrayList<>();

    public void parseHhc(String hhcFile, String charset) {
        chapters.clear();
        try {
            Matcher obj = OBJECT.matcher(new String(Files.readAllBytes(new File(hhcFile).toPath()), charset));
            while (obj.find()) {
                String name = null, local = null;
                Matcher p = PARAM.matcher(obj.group(1));
                while (p.find()) {
                    // Name is unescaped from HTML entities; Local loses one leading slash so it
                    // has the archive-path form that ChmChapter keeps.
                    if ("name".equalsIgnoreCase(p.group(1))) name = Html.fromHtml(p.group(2)).toString();
                    else local = p.group(2).startsWith("/") ? p.group(2).substring(1) : p.group(2);
                }
                // If a param repeats inside an object, its last value wins.
                if (name != null && local != null) chapters.add(new ChmChapter(chapters.size(), name, local));
            }
        } catch (Exception e) {
            // Any read or decode failure leaves the chapters added before it; the list is empty if
            // the file could not be read.
            LOG.e(e);
        }
    }

    public ArrayList<ChapterItem> getChapters() {
        return chapters;
    }

    public void clear() {
        chapters.clear();
    }
}
