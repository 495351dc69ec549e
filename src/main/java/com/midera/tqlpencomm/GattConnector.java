package com.midera.tqlpencomm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

/**
 * Opens the GATT link to the pen with the given address.
 */
public class GattConnector {

    /** @return the link, or null when there is no Bluetooth adapter */
    public BluetoothGatt connect(Context context, String address, PenGattCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        return device.connectGatt(context, false, callback);
    }
}
