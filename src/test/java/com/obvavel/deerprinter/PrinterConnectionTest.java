/*
 * Each test creates EscPrintService under Robolectric with a FakePrinter as the paired device,
 * then drives the connection through list taps, broadcasts or the service lifecycle. Connection
 * work finishes off the test thread, so every check waits with TestSupport.waitFor until the
 * expected state appears. The query_status_command broadcast makes the screen ask for the status
 * again, so tests send it where IndexActivity must catch up with a status the service has already
 * reached.
 */
package com.obvavel.deerprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvavel.deerprinter.activity.BluetoothListActivity;
import com.obvavel.deerprinter.activity.IndexActivity;
import com.obvavel.deerprinter.service.BleConnectionService;
import com.obvavel.deerprinter.service.EscPrintService;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The printer connection: picking a paired printer in BluetoothListActivity, the state shown on
 * IndexActivity, and EscPrintService's watch of the printer. Connection state is static in
 * EscPrintService, so the tests run in order, each leaving the printer disconnected.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrinterConnectionTest {
    @Test
    public void a_pickPrinterInListConnectsAndTapAgainDisconnects() {
        // The service is created before the printer and screens so that it exists when the list
        // tap asks for a connection; with FakePrinter as the only paired device, the list below
        // holds exactly one entry.
        Robolectric.buildService(EscPrintService.class).create();
        new FakePrinter();
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Button state = index.findViewById(R.id.blue_status_button);
        // Runs the posted main-thread work before the first check of the button text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("蓝牙未连接", state.getText().toString()); // the order list asks on opening

        BluetoothListActivity list = Robolectric.buildActivity(BluetoothListActivity.class).setup().get();
        ListView devices = list.findViewById(R.id.bluetooth_list_view);
        assertEquals(1, devices.getAdapter().getCount());
        TextView name = devices.getAdapter().getView(0, null, devices).findViewById(android.R.id.text1);
        assertEquals("票据打印机", name.getText().toString());

        // Tapping the printer while disconnected starts a connection; the wait covers the
        // background connect until the button shows the connected text, and the service then
        // reports this printer's MAC as the last one used.
        devices.performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> state.getText().toString().equals("蓝牙已连接"));
        assertEquals(R.drawable.circle_blue, shadowOf(state.getBackground()).getCreatedFromResId());
        assertEquals(FakePrinter.MAC, BleConnectionService.getLastMacAddress());

        // A second tap on the printer that is already connected disconnects it rather than
        // connecting again.
        devices.performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> state.getText().toString().equals("蓝牙未连接"));
        assertFalse(EscPrintService.getIsOpen());
        assertEquals(R.drawable.circle_red, shadowOf(state.getBackground()).getCreatedFromResId());
        // After the disconnect, a later status request must leave the button on the disconnected
        // text rather than bring back the connected one.
        index.getApplicationContext().sendBroadcast(new Intent(EscPrintService.query_status_command)); // as its poll does
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("蓝牙未连接", state.getText().toString());
    }

    @Test
    public void b_paperOutIsReportedAsFaultAndLostPrinterIsDisconnectedWithNotice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(EscPrintService.class).create();
        FakePrinter printer = new FakePrinter();
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Button state = index.findViewById(R.id.blue_status_button);
        printer.connect(null);

        printer.status = 0x32; // 0x20: paper out
        // The service sees the fault on its own, but the screen shows the fault text only after
        // the status broadcast on the next line.
        TestSupport.waitFor(() -> EscPrintService.getNowConnetStatus() == EscPrintService.connect_status_error);
        app.sendBroadcast(new Intent(EscPrintService.query_status_command));
        TestSupport.waitFor(() -> state.getText().toString().equals("打印机故障"));

        // A printer that disappears must drop the screen to disconnected and leave a notification
        // whose title reports the printer as disconnected.
        printer.gone = true;
        TestSupport.waitFor(() -> state.getText().toString().equals("蓝牙未连接"));
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notices).getAllNotifications().stream()
                .anyMatch(n -> "打印机断开".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void c_connectingAnotherPrinterClosesTheOpenPort() {
        Robolectric.buildService(EscPrintService.class).create();
        FakePrinter printer = new FakePrinter();
        printer.connect(null);
        // A connect command for a different address, sent as the action broadcast, must close the
        // socket already open to the first printer.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(EscPrintService.action_command)
                .putExtra(EscPrintService.actionCommandStr, EscPrintService.action_command_start_connect)
                .putExtra(EscPrintService.macAddressStr, "00:11:22:33:44:66"));
        TestSupport.waitFor(() -> !printer.socket.isConnected());
    }

    @Test
    public void d_stoppedServiceClosesThePort() {
        // Destroying the service must close the port and reset the static status to disconnected,
        // which the later tests rely on.
        ServiceController<EscPrintService> service = Robolectric.buildService(EscPrintService.class).create();
        FakePrinter printer = new FakePrinter();
        printer.connect(null);
        service.destroy();
        TestSupport.waitFor(() -> !printer.socket.isConnected());
        assertEquals(EscPrintService.connect_status_disconnected, EscPrintService.getNowConnetStatus());
    }

    @Test
    public void e_printerThatNeverAnswersIsDisconnected() {
        Robolectric.buildService(EscPrintService.class).create();
        FakePrinter printer = new FakePrinter();
        printer.silent = true;
        // The static probe timeout is cut to 1 second so the silent printer is given up quickly;
        // the finally block restores it because a static field would otherwise carry into later
        // tests.
        ReflectionHelpers.setStaticField(EscPrintService.class, "accept_query_status_recv_seconds", 1); // else 10 s a probe
        try {
            BluetoothListActivity list = Robolectric.buildActivity(BluetoothListActivity.class).setup().get();
            ((ListView) list.findViewById(R.id.bluetooth_list_view)).performItemClick(null, 0, 0);
            // The state must pass through connecting before the unanswered probe drops it to
            // disconnected and closes the socket.
            TestSupport.waitFor(() -> EscPrintService.getNowConnetStatus() == EscPrintService.connect_status_connecting);
            TestSupport.waitFor(() -> EscPrintService.getNowConnetStatus() == EscPrintService.connect_status_disconnected);
            assertFalse(printer.socket.isConnected());
        } finally {
            ReflectionHelpers.setStaticField(EscPrintService.class, "accept_query_status_recv_seconds", 10);
        }
    }
}
