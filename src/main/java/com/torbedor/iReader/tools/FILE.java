package com.torbedor.iReader.tools;

import java.io.File;

/** File helpers. */
public class FILE {
    public static boolean createDir(String path) {
        File f = new File(path);
        return f.isDirectory() || f.mkdirs();
    }

    public static boolean isDirExist(String path) {
        return path != null && new File(path).isDirectory();
    }

    public static boolean isExist(String path) {
        return path != null && new File(path).exists();
    }
}
