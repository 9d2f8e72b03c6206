/*
 * Maps an icon URL to a file in the cache's icon folder, named by the URL's MD5; the folder is
 * created on every call so the path can be written at once, and a null URL shares its file with an
 * empty one.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.MD5;

import java.io.File;

/** Where downloaded files live. */
public class FileDownloadConfig {
    /** Local file of an icon/picture URL (also its image cache key). */
    public static String getDownloadFullIconPath(String url) {
        String dir = PATH.getCacheDir() + "icon" + File.separator;
        new File(dir).mkdirs();
        return dir + MD5.md5(url == null ? "" : url);
    }
}
