package com.obvavel.deerprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Set;
import java.util.UUID;

/**
 * The printer connection: picking a paired printer in BluetoothListActivity, the state shown on
 * IndexActivity, and EscPrintService's watch of the printer. Connection state is static in
 * EscPrintService, so the test that loses the printer runs last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrinterConnectionTest {
    static final String MAC = "00:11:22:33:44:55";

    @Test
    public void a_pickPrinterInListConnectsAndTapAgainDisconnects() {
        Robolectric.buildService(EscPrintService.class).create();
        new FakePrinter();
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Button state = index.findViewById(R.id.blue_status_button);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("蓝牙未连接", state.getText().toString()); // the order list asks on opening

        BluetoothListActivity list = Robolectric.buildActivity(BluetoothListActivity.class).setup().get();
        ListView devices = list.findViewById(R.id.bluetooth_list_view);
        assertEquals(1, devices.getAdapter().getCount());
        TextView name = devices.getAdapter().getView(0, null, devices).findViewById(android.R.id.text1);
        assertEquals("票据打印机", name.getText().toString());

        devices.performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> state.getText().toString().equals("蓝牙已连接"));
        assertEquals(R.drawable.circle_blue, shadowOf(state.getBackground()).getCreatedFromResId());
        assertEquals(MAC, BleConnectionService.getLastMacAddress());

        devices.performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> state.getText().toString().equals("蓝牙未连接"));
        assertFalse(EscPrintService.getIsOpen());
        assertEquals(R.drawable.circle_red, shadowOf(state.getBackground()).getCreatedFromResId());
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
        TestSupport.waitFor(() -> EscPrintService.getNowConnetStatus() == EscPrintService.connect_status_error);
        app.sendBroadcast(new Intent(EscPrintService.query_status_command));
        TestSupport.waitFor(() -> state.getText().toString().equals("打印机故障"));

        printer.gone = true;
        TestSupport.waitFor(() -> state.getText().toString().equals("蓝牙未连接"));
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notices).getAllNotifications().stream()
                .anyMatch(n -> "打印机断开".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    /**
     * The paired printer at the other end of the shadow RFCOMM socket. It answers DLE EOT 2 with
     * {@link #status} and GS r 1 with 0 (paper fine), and keeps every other byte as the receipt.
     */
    static class FakePrinter extends Thread {
        final BluetoothSocket socket;
        volatile int status = 0x12;
        /** Set: the socket closes as the app reads the next reply, so its later probes fail at once. */
        volatile boolean gone;
        private final StringBuilder written = new StringBuilder(); // one char a byte
        private final ArrayDeque<Integer> replies = new ArrayDeque<>();

        FakePrinter() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            BluetoothDevice device = adapter.getRemoteDevice(MAC);
            shadowOf(device).setName("票据打印机");
            shadowOf(adapter).setBondedDevices(Set.of(device));
            try {
                socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID()); // the one socket of the test
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // The shadow's reply pipe refuses writes once the last thread that read it has ended,
            // and the app reads on short-lived threads: the app reads the replies from this queue.
            ReflectionHelpers.setField(shadowOf(socket), "inputStream", new InputStream() {
                @Override
                public int available() {
                    synchronized (replies) {
                        return replies.size();
                    }
                }

                @Override
                public int read() {
                    synchronized (replies) {
                        if (replies.isEmpty()) {
                            return -1;
                        }
                        if (gone) {
                            try {
                                socket.close();
                            } catch (Exception e) {
                                throw new AssertionError(e);
                            }
                        }
                        return replies.poll();
                    }
                }
            });
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
            try {
                while (true) {
                    if (sink.available() == 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    synchronized (written) {
                        written.append((char) sink.read());
                        int end = written.length() - 3;
                        String last = end < 0 ? "" : written.substring(end);
                        if (last.equals("\u0010\u0004\u0002") || last.equals("\u001dr\u0001")) {
                            written.setLength(end);
                            synchronized (replies) {
                                replies.add(last.charAt(0) == 16 ? status : 0);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // the test is over
            }
        }

        /** Everything but the probes, read as the printer does (GB18030). */
        String receipt() {
            synchronized (written) {
                return new String(written.toString().getBytes(StandardCharsets.ISO_8859_1), Charset.forName("GB18030"));
            }
        }

        /** Taps the printer in BluetoothListActivity (started with listIntent, if given) and waits for the connection. */
        void connect(Intent listIntent) {
            Activity list = (listIntent == null ? Robolectric.buildActivity(BluetoothListActivity.class)
                    : Robolectric.buildActivity(BluetoothListActivity.class, listIntent)).setup().get();
            ((ListView) list.findViewById(R.id.bluetooth_list_view)).performItemClick(null, 0, 0);
            TestSupport.waitFor(() -> EscPrintService.getNowConnetStatus() == EscPrintService.connect_status_connected);
        }
    }
}
