/*
 * Sends one command's bytes to a characteristic of an open pen link. It finds the service and the
 * characteristic by their UUID strings, sets the value and starts the write. Each way the command
 * can fail to be sent becomes a PenError for the listener and a false result.
 */
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.midera.tqlpencomm.listener.PenErrorListener;

import java.util.UUID;

/**
 * Writes a command to the pen's command characteristic. The write's result arrives through the
 * link's PenGattCallback; a command that cannot be sent is reported to the error listener.
 */
public class CommandWriter {
    private PenErrorListener listener;

    public CommandWriter(PenErrorListener listener) {
        this.listener = listener;
    }

    public void setListener(PenErrorListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when the write was started, because the outcome arrives later. For
     * example, an unknown service UUID gives a null service, so the characteristic is null and the
     * call ends in "nothing to write".
     */
    public boolean write(BluetoothGatt gatt, PenGattCallback callback, String serviceUuid, String characteristicUuid, byte[] data) {
        if (gatt == null || callback == null) {
            return fail("no link to the pen");
        }
        BluetoothGattCharacteristic characteristic;
        try {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        } catch (IllegalArgumentException e) {
            return fail("no such characteristic: '" + characteristicUuid + "'");
        }
        if (characteristic == null || data == null || data.length == 0) {
            return fail("nothing to write to '" + characteristicUuid + "'");
        }
        characteristic.setValue(data);
        return gatt.writeCharacteristic(characteristic) || fail("the pen refused the write");
    }

    private boolean fail(String message) {
        if (listener != null) {
            listener.onError(new PenError(message));
        }
        return false;
    }
}
