package com.obvavel.deerprinter.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obvavel.deerprinter.App;

/**
 * Toasts over the application context. A call from a background thread is moved to the main
 * thread, where toasts must be shown.
 */
public class ToastUtil {

    public static void showShort(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void showLong(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }

    private static void show(final String msg, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(App.getContext(), msg, duration).show();
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getContext(), msg, duration).show();
            }
        });
    }
}
