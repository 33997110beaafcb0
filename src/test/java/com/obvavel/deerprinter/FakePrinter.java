// Stand-in for a device: a paired Bluetooth ESC/POS receipt printer, used by the tests and by the
// start (StartApp).
package com.obvavel.deerprinter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import com.obvavel.deerprinter.activity.BluetoothListActivity;
import com.obvavel.deerprinter.service.EscPrintService;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Set;
import java.util.UUID;

/**
 * The paired printer at the other end of the shadow RFCOMM socket. It answers DLE EOT 2 with
 * {@link #status} and GS r 1 with 0 (paper fine), and keeps every other byte as the receipt.
 */
class FakePrinter extends Thread {
    static final String MAC = "00:11:22:33:44:55";

    final BluetoothSocket socket;
    volatile int status = 0x12;
    /** Set: the socket closes as the app reads the next reply, so its later probes fail at once. */
    volatile boolean gone;
    /** Set: the printer takes every byte but answers nothing. */
    volatile boolean silent;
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
                            if (!silent) {
                                replies.add(last.charAt(0) == 16 ? status : 0);
                            }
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
