package com.obvavel.deerprinter.util;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Formatting helpers.
 */
public class FormatUtils {

    /**
     * A byte count as a short readable size in the context's locale, e.g. "1.50 MB".
     */
    public static String formatSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }
}
