package com.obvavel.deerprinter.util;

import android.content.Context;
import android.os.Environment;

import com.obvavel.deerprinter.App;

import java.io.File;

/**
 * Storage locations.
 */
public class SdUtils {

    /**
     * The folder for downloads, ending in "/": the app's external Download folder, or its cache
     * folder when external storage is not available. The folder is created if missing. Both are
     * covered by the FileProvider paths, so AppUtils can share a file from either.
     */
    public static String getDownloadPath() {
        Context context = App.getContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            dir = context.getCacheDir();
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
        }
        return dir.getAbsolutePath() + File.separator;
    }
}
