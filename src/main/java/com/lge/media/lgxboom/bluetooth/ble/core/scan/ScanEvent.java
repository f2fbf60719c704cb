package com.lge.media.lgxboom.bluetooth.ble.core.scan;

import android.bluetooth.BluetoothDevice;

/**
 * One accepted scan result as ScanController hands it to its DeviceFoundListener: the device,
 * its RSSI and the raw advertising record.
 */
public class ScanEvent {
    public final BluetoothDevice device;
    public final int rssi;
    public final byte[] scanRecord;

    public ScanEvent(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
}
