/*
 * Clears files from the cache's apk folder: reset removes only names ending in ".tmp", and
 * clearAll removes every file in it.
 */
package com.torbedor.iReader.fileDownload.apk;

import com.torbedor.iReader.app.PATH;

import java.io.File;

/** Download state of the recommended book's package, kept as files in the apk folder. */
public class ApkDownloadManager {
    /** Drops unfinished downloads (".tmp" files) when the rec-book slot is not shown. */
    public static void reset() {
        delete(".tmp");
    }

    /** Drops every download once the rec-book window is over. */
    public static void clearAll() {
        delete(null);
    }

    private static void delete(String suffix) {
        File[] files = new File(PATH.getCacheDir() + "apk").listFiles();
        // listFiles gives null when the folder doesn't exist or can't be read, so there is nothing
        // to delete.
        if (files == null) return;
        for (File f : files) {
            // A null suffix matches every file; a failed delete is ignored, and subfolders that
            // aren't empty stay.
            if (suffix == null || f.getName().endsWith(suffix)) f.delete();
        }
    }
}
