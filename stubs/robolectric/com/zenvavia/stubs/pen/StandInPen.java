package com.zenvavia.stubs.pen;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.midera.tqlpencomm.PenUuids;

import java.util.List;

/**
 * STAND-IN for the smart pen, a Bluetooth LE device. It drives Robolectric's Bluetooth shadows the
 * way the pen drives a phone's Bluetooth stack: it advertises, answers the GATT connection with the
 * pen's service, and notifies the battery, strokes and offline data in the pen's packet formats
 * (the ones PenCommAgent parses). Only for the Robolectric host: tests and the start command.
 */
public class StandInPen {
    private final String name;
    private final String address;
    private final BluetoothGattService service;
    private int counter;

    public StandInPen(String name, String address) {
        this.name = name;
        this.address = address;
        service = new BluetoothGattService(PenUuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (java.util.UUID uuid : new java.util.UUID[]{PenUuids.STROKE_NOTIFY, PenUuids.COMMAND_NOTIFY, PenUuids.OFFLINE_NOTIFY}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(PenUuids.NOTIFY_DESCRIPTOR,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        service.addCharacteristic(new BluetoothGattCharacteristic(PenUuids.COMMAND_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    public String getAddress() {
        return address;
    }

    private BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Switches the phone's Bluetooth on and advertises, so that the next scan finds the pen. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(device()).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device(), null, -50, SystemClock.elapsedRealtimeNanos()));
    }

    /** The link the phone opened to this pen, or null. */
    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device()).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** Accepts the phone's connection and offers the pen's service. */
    public void acceptConnection() {
        BluetoothGatt gatt = gatt();
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(address);
    }

    /** The connection attempt fails (GATT error 133) without ever connecting. */
    public void refuseConnection() {
        BluetoothGatt gatt = gatt();
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** The pen goes out of range or is switched off. */
    public void powerOff() {
        shadowOf(gatt()).notifyDisconnection(address);
    }

    private void notify(java.util.UUID uuid, byte[] value) {
        BluetoothGatt gatt = gatt();
        BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    /** Command notification 0xA9: battery level in percent and whether it charges. */
    public void sendBattery(int level, boolean charging) {
        notify(PenUuids.COMMAND_NOTIFY, new byte[]{(byte) 0xA9, 2, (byte) level, (byte) (charging ? 1 : 0)});
    }

    /** Command notification 0xC1: how many offline dots the pen holds (10 bytes each). */
    public void sendOfflineCount(int dots) {
        int bytes = dots * 10;
        notify(PenUuids.COMMAND_NOTIFY, new byte[]{(byte) 0xC1, 4, (byte) bytes, (byte) (bytes >> 8), (byte) (bytes >> 16), (byte) (bytes >> 24)});
    }

    /**
     * Writes one stroke on book/page at the given points (dot units, x and y below 512): the code
     * block header, the time packet, a packet per point with force, and the pen-up packet.
     */
    public void sendStroke(int book, int page, int[][] points) {
        notify(PenUuids.STROKE_NOTIFY, strokePackets(book, page, points));
    }

    /** The same stroke packets, as stored offline on the pen, 10 bytes a dot. */
    public void sendOfflineStroke(int book, int page, int[][] points) {
        byte[] all = strokePackets(book, page, points);
        for (int i = 0; i < all.length; i += 10) {
            byte[] one = new byte[10];
            System.arraycopy(all, i, one, 0, 10);
            notify(PenUuids.OFFLINE_NOTIFY, one);
        }
    }

    private byte[] strokePackets(int book, int page, int[][] points) {
        int x0 = points[0][0];
        int y0 = points[0][1];
        byte[] out = new byte[10 * (points.length + 3)];
        byte[] header = out;
        // 0xFE 0x01, type 0xA0: section 0, owner 0, book, page and the base point
        header[0] = (byte) 0xFE;
        header[1] = 0x01;
        header[2] = (byte) 0xA0;
        header[3] = (byte) (book >> 3 & 3);
        header[4] = (byte) ((book & 7) << 5 | (page & 0xf) << 1 | (x0 >> 8 & 1));
        header[5] = (byte) x0;
        header[7] = (byte) (book >> 6 & 0xf);
        header[8] = (byte) ((book >> 5 & 1) << 7 | (page >> 4 & 0xf) << 3 | (y0 >> 6 & 7));
        header[9] = (byte) ((y0 & 0x3f) << 2);
        // 0xFE 0x02: the time packet that starts a stroke
        out[10] = (byte) 0xFE;
        out[11] = 0x02;
        for (int i = 0; i <= points.length; i++) {
            boolean up = i == points.length;
            int[] p = up ? points[points.length - 1] : points[i];
            dotPacket(out, 20 + 10 * i, p[0] - x0, p[1] - y0, up ? 0 : 200);
        }
        return out;
    }

    private void dotPacket(byte[] out, int at, int dx, int dy, int force) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        out[at] = (byte) 0xFC;
        out[at + 1] = 10;
        out[at + 2] = (byte) (0xA0 | (dx >= 0 ? 4 : 0) | (ax >> 6 & 3));
        out[at + 3] = (byte) ((ax & 0x3f) << 2);
        out[at + 4] = (byte) ((dy >= 0 ? 4 : 0) | (ay >> 6 & 3));
        out[at + 5] = (byte) ((ay & 0x3f) << 2);
        out[at + 7] = (byte) (force >> 8 & 3);
        out[at + 8] = (byte) force;
        out[at + 9] = (byte) counter++;
    }
}
