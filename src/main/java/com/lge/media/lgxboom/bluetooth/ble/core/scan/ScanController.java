/*
 * Wraps the system BluetoothLeScanner for one scan session. The constructor builds a callback that
 * filters results and forwards them to a DeviceFoundListener, plus low-latency settings. startScan
 * and stopScan look the scanner up each time and keep a scanning flag.
 */
package com.lge.media.lgxboom.bluetooth.ble.core.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.M)
public class ScanController {
    public static final String TAG = "b";
    private ScanCallback scanCallback = null;
    private boolean scanning = false;
    private ScanSettings scanSettings = null;

    public ScanController(final DeviceFoundListener listener) {

        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                final int rssi = result.getRssi();
                // Results stronger than -15 dBm, or with no scan record, are dropped; for example,
                // -60 passes and -10 does not.
                if (rssi <= -15 && result.getScanRecord() != null) {
                    // The raw scan record bytes are passed on so that BleScanResult can decode
                    // them.
                    listener.onDeviceFound(new ScanEvent(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes()));
                }
            }
        };

        // A report delay of 0 delivers each result as soon as it is seen instead of in batches.
        scanSettings = new ScanSettings.Builder()
                .setReportDelay(0)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
    }

    public void startScan() {
        // getBluetoothLeScanner returns null while Bluetooth is off; then nothing starts and
        // scanning stays false.
        BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            scanning = true;
            // A null filter list means every advertising device is reported.
            bluetoothLeScanner.startScan(null, scanSettings, scanCallback);
        }
    }

    public void stopScan() {
        BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            // The flag is cleared only when a scanner is available, so if Bluetooth was turned off
            // during a scan, isScanning still returns true.
            scanning = false;
            bluetoothLeScanner.stopScan(scanCallback);
        }
    }

    public boolean isScanning() {
        return scanning;
    }
}
