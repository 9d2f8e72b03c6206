/*
 * Recursive helpers over a directory tree: one counts the regular files, the other deletes
 * everything beneath a directory but keeps the directory itself.
 */
package com.torbedor.iReader.JNI.util;

import java.io.File;

/** Counts and deletes the files under a directory (sub-directories included). */
public class ScanTool {
    public static int getFileCountInDir(String dir) {
        File[] files = new File(dir).listFiles();
        int n = 0;
        if (files != null) {
            for (File f : files) n += f.isDirectory() ? getFileCountInDir(f.getPath()) : 1;
        }
        return n;
    }

    public static void delFilesInDir(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) delFilesInDir(f.getPath());
            // Sub-directories are emptied first because File.delete removes only an empty
            // directory.
            f.delete();
        }
    }
}
