/*
 * Robolectric tests of the home screen's permission flow: before each test a fresh ShopApiServer
 * is started and TestSupport logs in, and it is stopped afterwards. answerPermissionRequest opens
 * IndexActivity, confirms its 权限申请 dialog, creates the AndPermission BridgeActivity the screen
 * starts and feeds it the permission result directly, then returns whatever activity IndexActivity
 * starts next. One test grants and expects the battery-optimisation request; the other marks the
 * app as already ignoring optimisation, denies, and expects nothing started.
 */
package com.obvavel.deerprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.obvavel.deerprinter.activity.IndexActivity;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import server.ShopApiServer;

/** The home screen asks for its permissions, then for leaving battery optimisation. */
@RunWith(RobolectricTestRunner.class)
public class HomePermissionTest {
    private ShopApiServer server;

    @Before
    public void logIn() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn(server, "13800000001", 101);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void grantedPermissionsLeadToBatteryOptimisationRequest() {
        // Granting makes IndexActivity go straight on to the battery request, which is the next
        // started intent.
        Intent next = answerPermissionRequest(true);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next.getAction());
        // The request names the app's own package as a package: URI, so the system screen knows
        // which app to exempt.
        assertEquals("package:com.obvavel.deerprinter", next.getDataString());
        // Exactly one entry under this tag shows the granted branch ran once, not once per
        // permission.
        assertEquals(1, ShadowLog.getLogsForTag("已获得权限").size());
    }

    @Test
    public void noBatteryRequestWhenAlreadyIgnoredEvenIfDenied() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the home screen opens, so its battery check already finds the app exempt.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertNull(answerPermissionRequest(false));
    }

    /**
     * Opens the home screen, taps 确定 in the permission dialog and answers AndPermission's request
     * as the system would; returns the activity the home screen starts after the answer, if any.
     */
    private Intent answerPermissionRequest(boolean grant) {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // The dialog can appear after setup returns, so the test polls until one exists.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("权限申请", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent bridgeIntent = TestSupport.waitForStartedActivity(index);
        assertEquals(BridgeActivity.class.getName(), bridgeIntent.getComponent().getClassName());
        // Only create is run: that is enough for BridgeActivity to issue the request that the
        // shadow records.
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class, bridgeIntent).create().get();
        ShadowActivity.PermissionsRequest request = shadowOf(bridge).getLastRequestedPermission();
        // Robolectric records the system's permission screen as started; the test answers instead.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(bridge).getNextStartedActivity().getAction());
        assertTrue(Arrays.asList(request.requestedPermissions).contains("android.permission.READ_PHONE_STATE"));
        // An int array starts all zero, and 0 is PERMISSION_GRANTED, so on the grant path only the
        // application-level grant is still needed; the denial path overwrites every slot.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertTrue(bridge.isFinishing());
        if (grant) {
            return TestSupport.waitForStartedActivity(index);
        }
        // Denial starts nothing to wait for, so this log tag marks that the answer has been
        // handled before the started activity is read; it is null when none was started.
        TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("未获得权限").isEmpty());
        return shadowOf(index).getNextStartedActivity();
    }
}
