/*
 * Lists the phone's paired Bluetooth devices and turns a tap into a connect or disconnect command,
 * broadcast to EscPrintService inside this package. The second line of each row is built from
 * static state that BleConnectionService and EscPrintService expose, so the list has to be redrawn
 * whenever that state changes; the connect_status_change receiver does this by refreshing the
 * adapter. The receiver is registered in onCreate and unregistered in onDestroy. The device list
 * is filled only once, in onCreate, so a device paired later appears only when the screen is
 * opened again.
 */
package com.obvavel.deerprinter.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obvavel.deerprinter.R;
import com.obvavel.deerprinter.service.BleConnectionService;
import com.obvavel.deerprinter.service.EscPrintService;

import java.util.ArrayList;

/**
 * Paired Bluetooth devices. The last saved printer and the one EscPrintService holds are marked.
 * A tap connects the printer and saves it as the last one; a tap on the connected one disconnects.
 */
public class BluetoothListActivity extends AppCompatActivity {
    private DeviceAdapter deviceAdapter;

    /**
     * Redraws every row and reads no extras, because getView asks both services for the current
     * status itself.
     */
    private BroadcastReceiver connectChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            deviceAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_list);
        this.deviceAdapter = new DeviceAdapter(this);
        ListView deviceListView = findViewById(R.id.bluetooth_list_view);
        deviceListView.setAdapter(this.deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                BluetoothListActivity.this.onSelectDevice(deviceAdapter.getItem(position));
            }
        });
        // RECEIVER_NOT_EXPORTED means only broadcasts sent from inside the app can trigger a
        // refresh.
        ContextCompat.registerReceiver(this, connectChangeReceiver,
                new IntentFilter(EscPrintService.connect_status_change), ContextCompat.RECEIVER_NOT_EXPORTED);
        // getDefaultAdapter returns null on hardware without Bluetooth, and the list then stays
        // empty.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            this.deviceAdapter.addAll(new ArrayList<>(bluetoothAdapter.getBondedDevices()));
        }
    }

    private void onSelectDevice(BluetoothDevice device) {
        String macAddress = device.getAddress();
        Intent intent = new Intent(EscPrintService.action_command);
        // setPackage limits the command broadcast to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra(EscPrintService.macAddressStr, macAddress);
        // A tap disconnects only when this address is the one EscPrintService holds and its
        // connection is open. Any other case sends a connect, including the held address while it
        // is not open.
        if (macAddress.equals(EscPrintService.getMacAddress()) && EscPrintService.getIsOpen()) {
            intent.putExtra(EscPrintService.actionCommandStr, EscPrintService.action_command_disconnect);
        } else {
            intent.putExtra(EscPrintService.actionCommandStr, EscPrintService.action_command_start_connect);
            // The address is saved as the last printer before the broadcast, so the row's "上次使用"
            // mark moves to it on the next redraw.
            BleConnectionService.updateLastPrinterInfo(macAddress);
        }
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectChangeReceiver);
    }

    class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {

        DeviceAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BluetoothDevice device = getItem(position);
            View itemView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            String macAddress = device.getAddress();
            StringBuilder state = new StringBuilder(macAddress);
            // The last-used mark and the connection status are appended independently, so the
            // printer in use can show both after its address.
            if (macAddress.equals(BleConnectionService.getLastMacAddress())) {
                state.append("  上次使用");
            }
            if (macAddress.equals(EscPrintService.getMacAddress())) {
                state.append("  ").append(EscPrintService.translateConnectStatus(EscPrintService.getNowConnetStatus()));
            }
            ((TextView) itemView.findViewById(android.R.id.text1)).setText(device.getName() == null ? "未知设备" : device.getName());
            ((TextView) itemView.findViewById(android.R.id.text2)).setText(state);
            return itemView;
        }
    }
}
