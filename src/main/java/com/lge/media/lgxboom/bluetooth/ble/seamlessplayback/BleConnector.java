package com.lge.media.lgxboom.bluetooth.ble.seamlessplayback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.Context;

import com.lge.media.lgxboom.log.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Follows the scan passes of the seamless scanners: startScan and stopScan mark a pass, and each
 * device a backend hands on after processing is counted once per pass. ThrottledScanner waits for
 * the pass to end before it restarts.
 */
public class BleConnector {
    private final Context context;
    private final Set<String> foundAddresses = new HashSet<>();
    private boolean scanning;

    public BleConnector(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void startScan() {
        foundAddresses.clear();
        scanning = true;
    }

    public synchronized void stopScan() {
        scanning = false;
        Logger.getInstance().logInfo(1, "Seamless scan pass ended, " + foundAddresses.size() + " device(s) found.");
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    /**
     * Results from the API 21+ backend.
     */
    public void onDeviceFound(BluetoothDevice device, ScanCallback callback) {
        addDevice(device);
    }

    /**
     * Results from the API 18-20 backend.
     */
    public void onDeviceFound(BluetoothDevice device, BluetoothAdapter.LeScanCallback callback) {
        addDevice(device);
    }

    private synchronized void addDevice(BluetoothDevice device) {
        // A result handed on after stopScan belongs to the pass that ended and is not counted.
        if (!scanning || device == null) {
            return;
        }
        if (foundAddresses.add(device.getAddress())) {
            Logger.getInstance().logInfo(1, "Seamless scan found " + device.getAddress());
        }
    }
}
