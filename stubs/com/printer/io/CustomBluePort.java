// Stand-in for the printer SDK's CustomBluePort: a Bluetooth SPP (RFCOMM) connection to a
// printer, with blocking writes and non-blocking reads.
package com.printer.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

public class CustomBluePort {
    private static final String TAG = "CustomBluePort";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String macAddress;
    private volatile BluetoothSocket socket;
    private volatile InputStream input;
    private volatile OutputStream output;
    private volatile boolean closed;

    public CustomBluePort(String macAddress) {
        this.macAddress = macAddress;
    }

    /** Connects to the device; false if Bluetooth is missing, the address is bad or connecting fails. */
    public boolean openPort() {
        BluetoothSocket s = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return false;
            }
            BluetoothDevice device = adapter.getRemoteDevice(macAddress);
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
            input = s.getInputStream();
            output = s.getOutputStream();
            socket = s;
            closed = false;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "openPort " + macAddress + " failed", e);
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
    }

    /** Closes the connection; false if it was not open or closing failed. */
    public boolean closePort() {
        closed = true;
        BluetoothSocket s = socket;
        if (s == null) {
            return false;
        }
        try {
            s.close();
            return true;
        } catch (IOException e) {
            Log.w(TAG, "closePort failed", e);
            return false;
        }
    }

    /** Writes all bytes and flushes; throws if the port is not open or the write fails. */
    public void writeDataImmediately(Vector<Byte> data) throws IOException {
        OutputStream out = openStream(output);
        if (data == null || data.isEmpty()) {
            return;
        }
        Object[] values = data.toArray();
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (Byte) values[i];
        }
        out.write(bytes);
        out.flush();
    }

    /**
     * Reads whatever has arrived into buffer without waiting: 0 when nothing is there, else the
     * number of bytes read (-1 at end of stream). Throws if the port is not open.
     */
    public int readData(byte[] buffer) throws IOException {
        InputStream in = openStream(input);
        int available = in.available();
        if (available <= 0 || buffer.length == 0) {
            return 0;
        }
        return in.read(buffer, 0, Math.min(available, buffer.length));
    }

    private <T> T openStream(T stream) throws IOException {
        BluetoothSocket s = socket;
        if (closed || s == null || stream == null || !s.isConnected()) {
            throw new IOException("port " + macAddress + " is not open");
        }
        return stream;
    }
}
