package com.torbedor.iReader.app;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;

import java.io.File;

/** The app's folders (created on demand, each ending with a separator) under its files and cache dirs. */
public class PATH {
    private static String dir(File base, String name) {
        String path = base.getAbsolutePath() + File.separator + name + File.separator;
        FILE.createDir(path);
        return path;
    }

    private static File filesDir() {
        return APP.getAppContext().getFilesDir();
    }

    /** Disk cache (images, extracted CHM files). */
    public static String getCacheDir() {
        return dir(APP.getAppContext().getCacheDir(), "ireader");
    }

    /** Downloaded chapters. */
    public static String getChapDir() {
        return dir(filesDir(), "chap");
    }

    /** Chapter-recommendation books (covers under "img/"). */
    public static String getChapRecBookDir() {
        return dir(filesDir(), "chaprec");
    }

    /** Chapter-end templates and images copied from assets/cover. */
    public static String getCoverDir() {
        return dir(filesDir(), "cover");
    }

    /** Where the .hhc of a CHM book is extracted to. */
    public static String getHHCFilePathName(String bookFile) {
        return dir(new File(getCacheDir()), "hhc") + MD5.md5(bookFile) + ".hhc";
    }

    /** Cover image made for a book file. */
    public static String getCoverPathName(String bookFile) {
        return dir(filesDir(), "bookcover") + MD5.md5(bookFile) + ".jpg";
    }
}
