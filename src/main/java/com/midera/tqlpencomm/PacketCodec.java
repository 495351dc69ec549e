/*
 * Keeps two maps, under one lock, from pen address to that pen's GATT link and its callback. A pen
 * counts as connected only when both entries exist and the callback reports a connection.
 */
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;

import java.util.HashMap;
import java.util.Map;

/**
 * The open pen links by address: each pen's GATT link and its callback.
 */
public class PacketCodec {
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    private final Map<String, PenGattCallback> callbacks = new HashMap<>();

    public synchronized void addConnection(String address, BluetoothGatt gatt, PenGattCallback callback) {
        gatts.put(address, gatt);
        callbacks.put(address, callback);
    }

    public synchronized BluetoothGatt getGatt(String address) {
        // The key is upper-cased here, so a link is found only when it was added under the
        // upper-case address.
        return address == null ? null : gatts.get(address.toUpperCase());
    }

    public synchronized PenGattCallback getGattCallback(String address) {
        return address == null ? null : callbacks.get(address.toUpperCase());
    }

    public synchronized boolean isConnected(String address) {
        PenGattCallback callback = getGattCallback(address);
        return getGatt(address) != null && callback != null && callback.isConnected();
    }

    /** Closes the pen's link and forgets it. */
    public synchronized void disconnect(String address) {
        BluetoothGatt gatt = gatts.remove(address);
        callbacks.remove(address);
        // The entries are removed first, so the pen is already forgotten when its link is closed.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }
}
