/*
 * Downloads one URL into a file with an asynchronous OkHttp call and reports back through a
 * listener. download checks the URL and enqueues the request. On a successful response, save
 * streams the body into the file and throttles its progress reports. Success, progress and failure
 * are all posted through the one main-thread Handler, so the listener sees them in the order they
 * were posted. A single shared instance holds both the client and the handler.
 */
package com.obvavel.deerprinter.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.jessyan.progressmanager.body.ProgressInfo;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a file over OkHttp in the background. Every listener call runs on the main thread.
 */
public class DownloadUtils {

    /** Least time between two progress reports, in milliseconds. */
    private static final long PROGRESS_INTERVAL = 100;

    /**
     * volatile makes the double-checked lock in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile DownloadUtils instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloading(ProgressInfo progressInfo);

        void onDownloadFailed();
    }

    public static DownloadUtils getInstance() {
        if (instance == null) {
            synchronized (DownloadUtils.class) {
                if (instance == null) {
                    instance = new DownloadUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Saves url to dir + fileName, replacing an older file. Progress comes at most every 100 ms
     * and once more, finished, at the end; then onDownloadSuccess. A bad url, a non-2xx answer or
     * an I/O error ends in onDownloadFailed and removes the partial file.
     */
    public void download(String url, final String dir, final String fileName, final OnDownloadListener listener) {
        // HttpUrl.parse returns null for a string that is not an http or https URL. A null url
        // takes the same path, so failure is posted rather than thrown.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            postFailed(listener);
            return;
        }
        Request request = new Request.Builder().url(httpUrl).build();
        // enqueue runs the call on OkHttp's dispatcher threads, so both callbacks run off the main
        // thread. Connection errors arrive in onFailure.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailed(listener);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(dir, fileName);
                try {
                    // A non-2xx answer or a missing body is reported before any file is opened.
                    if (!response.isSuccessful() || response.body() == null) {
                        postFailed(listener);
                        return;
                    }
                    // save blocks this callback thread until the whole body is read. Its final
                    // progress post comes before the success post, so the listener sees the
                    // finished report first.
                    save(response.body(), file, listener);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadSuccess();
                        }
                    });
                } catch (IOException e) {
                    // Removes whatever part was written before reading or writing failed; the
                    // result of delete is not checked.
                    file.delete();
                    postFailed(listener);
                } finally {
                    // Closing the response releases the connection on the success, early-return
                    // and failure paths alike.
                    response.close();
                }
            }
        });
    }

    private void save(ResponseBody body, File file, OnDownloadListener listener) throws IOException {
        File parent = file.getParentFile();
        // Missing parent folders are created. If that fails, the IOException reaches download's
        // catch and becomes a failure post.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        // contentLength is -1 when the server sends no length. The reports inside the loop then
        // carry -1 as the total; only the final report puts the bytes read in its place.
        long contentLength = body.contentLength();
        long current = 0;
        long start = now();
        long lastTime = start;
        long lastBytes = 0;
        byte[] buffer = new byte[8192];
        InputStream in = body.byteStream();
        // FileOutputStream truncates an existing file, which is how an older download gets
        // replaced.
        OutputStream out = new FileOutputStream(file);
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                current += read;
                long time = now();
                if (time - lastTime >= PROGRESS_INTERVAL) {
                    // Bytes per second over the last interval: 250,000 bytes in 125 ms gives
                    // 250,000 * 1000 / 125 = 2,000,000.
                    long speed = (current - lastBytes) * 1000 / (time - lastTime);
                    postProgress(listener, new ProgressInfo(current, contentLength, speed));
                    lastTime = time;
                    lastBytes = current;
                }
            }
            out.flush();
        } finally {
            out.close();
        }
        // The final report is complete; its speed is the average over the whole download.
        long elapsed = now() - start;
        // Average over the whole download. When under 1 ms has passed, the byte count itself is
        // used, which avoids dividing by zero.
        long speed = elapsed > 0 ? current * 1000 / elapsed : current;
        postProgress(listener, new ProgressInfo(current, contentLength > 0 ? contentLength : current, speed));
    }

    private static long now() {
        // nanoTime is monotonic, so changes to the wall clock cannot skew the intervals; it is
        // divided down to milliseconds.
        return System.nanoTime() / 1000000;
    }

    /**
     * Each ProgressInfo is a new object captured as final, so the posted Runnable reports the
     * values from the moment it was posted.
     */
    private void postProgress(final OnDownloadListener listener, final ProgressInfo info) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloading(info);
            }
        });
    }

    private void postFailed(final OnDownloadListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadFailed();
            }
        });
    }
}
