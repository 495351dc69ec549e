package com.midera.tqlpencomm.listener;

import android.bluetooth.BluetoothGatt;

import com.midera.tqlpencomm.PenError;

/** The connection events of one pen's GATT link. */
public interface GattCallback {
    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onConnected(BluetoothGatt gatt, int status, int newState);

    void onConnectFailure(BluetoothGatt gatt, PenError err, int status);
}
