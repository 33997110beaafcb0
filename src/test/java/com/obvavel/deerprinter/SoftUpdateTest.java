/*
 * Each test serves a 6000-byte seeded random payload from a local HttpServer on a free port, opens
 * SoftActivity with that URL and confirms its update dialog. The server's handler blocks on the
 * release latch, so the test can see the download progress dialog before any byte arrives. After
 * release, the downloaded file is compared byte for byte, then the path through the
 * unknown-sources settings to the installer intent is checked. The failing test asks for a path
 * with no context, so the server answers 404, and the activity must toast and finish.
 */
package com.obvavel.deerprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.obvavel.deerprinter.activity.SoftActivity;
import com.obvavel.deerprinter.custom.CakeResolveDialog;
import com.obvavel.deerprinter.custom.DownloadCircleDialog;
import com.obvavel.deerprinter.util.SdUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** SoftActivity downloads the new version and hands it to the package installer. */
@RunWith(RobolectricTestRunner.class)
public class SoftUpdateTest {
    /**
     * Filled with seeded random bytes in serveApk, so the contents repeat from run to run and any
     * truncated or altered download fails the byte comparison.
     */
    private final byte[] apk = new byte[6000];
    /**
     * Counted down only in the download test; the missing-file request never reaches this handler,
     * so the latch does not matter there.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer files;
    private Application app;

    @Before
    public void serveApk() throws Exception {
        new Random(7).nextBytes(apk);
        // Port 0 lets the system pick a free port, which the tests read back through getAddress to
        // build the URL.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/app.apk", exchange -> {
            // Held back until the test has seen the progress dialog.
            try {
                // If 20 s pass without a release, the exchange fails with an IOException instead
                // of leaving the server thread blocked.
                if (!release.await(20, TimeUnit.SECONDS)) {
                    throw new IOException("not released");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Sends a fixed length equal to the payload, so the client receives exactly 6000
            // bytes.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        files.start();
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so the download's storage access is already allowed.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @After
    public void stop() {
        // Stops the server with no delay so its thread does not outlive the test.
        files.stop(0);
    }

    @Test
    public void downloadsThenAsksForUnknownSourcesThenInstalls() throws Exception {
        // With installs not yet allowed, the app must send the user to the unknown-sources
        // settings for its own package before it installs.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        SoftActivity soft = confirmUpdate("http://127.0.0.1:" + files.getAddress().getPort() + "/app.apk");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof DownloadCircleDialog && progress.isShowing());
        // Releasing only after the progress dialog has been seen shows that it is up while the
        // download runs.
        release.countDown();

        // The resolve dialog appears once the download ends; by then the progress dialog has
        // closed and the file holds exactly the served bytes.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CakeResolveDialog);
        assertFalse(progress.isShowing());
        File file = new File(SdUtils.getDownloadPath() + "deerprinter.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        CakeResolveDialog ask = (CakeResolveDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(soft).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadowOf(soft).getNextStartedActivityForResult();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.intent.getAction());
        assertEquals("package:com.obvavel.deerprinter", settings.intent.getDataString());

        // The user allows installs and comes back: the installer opens on the downloaded file.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Returning RESULT_OK with installs now allowed must open the installer on a FileProvider
        // URI for the downloaded file.
        shadowOf(soft).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(soft).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(FileProvider.getUriForFile(app, "com.obvavel.deerprinter.fileprovider", file), install.getData());
    }

    @Test
    public void failedDownloadToastsAndCloses() {
        SoftActivity soft = confirmUpdate("http://127.0.0.1:" + files.getAddress().getPort() + "/missing.apk");
        TestSupport.waitFor(soft::isFinishing);
        assertEquals("下载失败！请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the update screen for url and taps 确定 in its 发现新版本 dialog. */
    private SoftActivity confirmUpdate(String url) {
        // The update URL reaches the activity as the url extra.
        Intent intent = new Intent(app, SoftActivity.class).putExtra("url", url);
        SoftActivity soft = Robolectric.buildActivity(SoftActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting until a different dialog is the latest one ensures the tap has taken effect
        // before the caller inspects dialogs.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        return soft;
    }
}
