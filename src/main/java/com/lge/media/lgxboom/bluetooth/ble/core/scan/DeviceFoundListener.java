package com.lge.media.lgxboom.bluetooth.ble.core.scan;

/**
 * ScanController delivers each accepted ScanEvent here; BleScanCache implements this interface.
 */
public interface DeviceFoundListener {
    void onDeviceFound(ScanEvent scanEvent);
}
