/*
 * Receives one pen link's events from the Bluetooth stack and forwards each to whichever listener
 * is set. Connection changes and service discovery go to the GattCallback, notifications and
 * characteristic writes go to the CharacteristicListener, and descriptor writes go to the
 * DescriptorListener. The connected flag backs isConnected, and the ended flag lets a
 * disconnection reach the GattCallback once per connection. A RuntimeException thrown by the
 * GattCallback is caught, logged and passed to the error listener.
 */
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.midera.tqlpencomm.listener.CharacteristicListener;
import com.midera.tqlpencomm.listener.DescriptorListener;
import com.midera.tqlpencomm.listener.GattCallback;
import com.midera.tqlpencomm.listener.PenErrorListener;
import com.midera.tqlpencomm.util.Logger;

/**
 * The Bluetooth stack's callback for one pen: hands connection events, notifications and write
 * results on to PenCommAgent's listeners, and reports what fails on the way as a PenError.
 */
public class PenGattCallback extends BluetoothGattCallback {
    private static final String TAG = "PenGattCallback";
    private GattCallback gattCallback;
    private CharacteristicListener characteristicListener;
    private DescriptorListener descriptorListener;
    private PenErrorListener errorListener;
    private boolean connected;
    private boolean ended;

    public void setGattCallback(GattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    public void setCharacteristicListener(CharacteristicListener characteristicListener) {
        this.characteristicListener = characteristicListener;
    }

    public void setDescriptorListener(DescriptorListener descriptorListener) {
        this.descriptorListener = descriptorListener;
    }

    public void setErrorListener(PenErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Computed before the listener check, so isConnected stays current even without a
        // GattCallback. A failed status counts as not connected, whatever the new state is.
        connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
        if (gattCallback == null) {
            return;
        }
        try {
            // A state that is neither a successful connection nor a disconnection reaches no
            // listener, for example connecting, or connected with a failed status.
            if (connected) {
                // Re-arms the one-time disconnection report for this new connection.
                ended = false;
                gattCallback.onConnected(gatt, status, newState);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && !ended) {
                // the end of a link is reported once, also when closing it reports again
                ended = true;
                gattCallback.onConnectFailure(gatt, new PenError("disconnected, status " + status), status);
            }
        } catch (RuntimeException e) {
            // Keeps a listener's exception from leaving this callback, and tells the caller
            // through the error listener instead.
            report(e);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (gattCallback == null) {
            return;
        }
        try {
            gattCallback.onServicesDiscovered(gatt, status);
        } catch (RuntimeException e) {
            report(e);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristicListener != null) {
            characteristicListener.onReceiveData(characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristicListener != null) {
            characteristicListener.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (descriptorListener != null) {
            descriptorListener.onDescriptorWrite(gatt, descriptor, status);
        }
    }

    private void report(RuntimeException e) {
        Logger.error(TAG, "pen link step failed: " + e);
        if (errorListener != null) {
            // String.valueOf turns a missing message into the text "null" rather than a null
            // message.
            errorListener.onError(new PenError(String.valueOf(e.getMessage())));
        }
    }
}
