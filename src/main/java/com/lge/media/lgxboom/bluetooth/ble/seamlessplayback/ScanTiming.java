package com.lge.media.lgxboom.bluetooth.ble.seamlessplayback;

/**
 * Scan timing that BleSeamlessClient sends with its start and stop messages; the service applies
 * it to the scanner as scan window and pause, in milliseconds.
 */
public class ScanTiming {
    private final long interval;
    private final long window;

    public ScanTiming(long interval, long window) {
        this.interval = interval;
        this.window = window;
    }

    public long getInterval() {
        return interval;
    }

    public long getWindow() {
        return window;
    }
}
