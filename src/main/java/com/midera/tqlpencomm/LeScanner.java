/*
 * Runs a Bluetooth LE scan and forwards each result and each failure to one ScanCallback.
 * startScan and stopScan share the scanner field and a main-thread Handler that holds the pending
 * automatic stop. When the adapter or its LE scanner is missing, startScan reports a scan failure
 * instead of starting.
 */
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

/**
 * A Bluetooth LE scan (Android 5 and later) that reports each device found, and stops by itself
 * after the scan period when one is given.
 */
public class LeScanner {

    public interface ScanCallback {
        void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onScanFailed(PenError error);
    }

    /**
     * Bound to the main looper, so the automatic stopScan runs on the main thread whichever thread
     * started the scan.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanCallback callback;
    private int scanPeriod;
    private BluetoothLeScanner scanner;

    private final android.bluetooth.le.ScanCallback leCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (callback != null) {
                // The scan record may be absent, and then null is passed instead of its bytes.
                callback.onDeviceFound(result.getDevice(), result.getRssi(),
                        result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (callback != null) {
                callback.onScanFailed(new PenError("scan failed: " + errorCode));
            }
        }
    };

    public LeScanner(int scanPeriod, ScanCallback callback) {
        this.scanPeriod = scanPeriod;
        this.callback = callback;
    }

    public void setCallback(ScanCallback callback) {
        this.callback = callback;
    }

    /** @param scanPeriod milliseconds until the scan stops by itself; 0 scans until stopScan */
    public void setScanPeriod(int scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    public void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            // Goes through the same path as a failure from the stack, so the callback sees "scan
            // failed: " with the internal-error code.
            leCallback.onScanFailed(android.bluetooth.le.ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        // Drops a stop still pending from an earlier scan, so a restart is not cut short by the
        // old period.
        handler.removeCallbacksAndMessages(null);
        scanner.startScan(leCallback);
        if (scanPeriod > 0) {
            handler.postDelayed(this::stopScan, scanPeriod);
        }
    }

    public void stopScan() {
        handler.removeCallbacksAndMessages(null);
        if (scanner != null) {
            scanner.stopScan(leCallback);
            // Clearing the field makes a second stopScan do nothing.
            scanner = null;
        }
    }
}
