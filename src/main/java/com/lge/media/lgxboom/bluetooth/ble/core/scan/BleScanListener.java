package com.lge.media.lgxboom.bluetooth.ble.core.scan;

import java.util.Map;

/**
 * Receives the address-keyed results map when a BleScanCache scan ends.
 */
public interface BleScanListener {
    void onScanFinished(Map<String, BleScanResult> scanResults);
}
