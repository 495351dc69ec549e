package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * Switches on the notifications of one characteristic: locally, and on the pen through its
 * configuration descriptor. The descriptor write ends in DescriptorListener.onDescriptorWrite.
 */
public class NotifyEnabler {

    /**
     * @return false when the link, service, characteristic or descriptor is missing or the pen
     * refuses; a UUID that is no UUID throws IllegalArgumentException
     */
    public boolean enable(BluetoothGatt gatt, String serviceUuid, String characteristicUuid, String descriptorUuid) {
        UUID service = UUID.fromString(serviceUuid);
        UUID characteristic = UUID.fromString(characteristicUuid);
        UUID descriptor = UUID.fromString(descriptorUuid);
        if (gatt == null) {
            return false;
        }
        BluetoothGattService gattService = gatt.getService(service);
        BluetoothGattCharacteristic gattCharacteristic = gattService == null ? null : gattService.getCharacteristic(characteristic);
        if (gattCharacteristic == null || !gatt.setCharacteristicNotification(gattCharacteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor gattDescriptor = gattCharacteristic.getDescriptor(descriptor);
        if (gattDescriptor == null) {
            return false;
        }
        gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(gattDescriptor);
    }
}
