/*
 * Controls shared by the scanners: start, stop, conditional stop, a state query, and window and
 * pause durations.
 */
package com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.scanner;

public interface ScanController {
    void startScan();

    void setDurations(long scanWindow, long scanPause);

    void stopScan();

    void stopIfScanning();

    boolean isScanning();
}
