package com.midera.tqlpencomm.listener;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/** Writes to and notifications from the pen's characteristics. */
public interface CharacteristicListener {
    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onReceiveData(BluetoothGattCharacteristic characteristic);
}
