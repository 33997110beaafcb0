package com.obvavel.deerprinter.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.obvavel.deerprinter.App;

import java.io.File;

/**
 * App-level helpers: installing a downloaded APK and the app's package name.
 */
public class AppUtils {

    /**
     * Opens the system installer for the APK at apkPath. From API 24 a file:// Uri may not leave
     * the app, so the file is shared through the FileProvider "<package>.fileprovider".
     */
    public static void installApk(Context context, String apkPath) {
        File file = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static String getAppPackageName() {
        return App.getContext().getPackageName();
    }
}
