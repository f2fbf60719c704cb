/*
 * Alternates timed scan windows and pauses, polling with a Handler in steps of at most one second.
 * startScan records a request and, if no cycle is running, enters scheduleScan(true); that call
 * waits until nextScanTime, starts the scan and sets scanEndTime. checkScanEnd then waits for that
 * time, and pauseScan reports detections, stops, sets the next start one pause later and loops
 * while the request stands. stopScan only withdraws the request, so the current window still
 * finishes; isScanning reports the request, not the radio.
 */
package com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.scanner;

import android.content.Context;
import android.os.Handler;

import java.util.Date;

public class ThrottledScanner extends BaseScanner {
    public static final String TAG3 = "b";
    private Handler handler = new Handler();
    private long nextScanTime;
    private boolean pendingRestart;
    private long pauseStartTime;
    private long scanEndTime;
    private long scanStartTime;
    private boolean scheduled = false;
    private boolean scanRequested = false;

    public ThrottledScanner(Context context, ScanResultListener listener) {
        super(context, listener);
    }

    /**
     * True moves toward a scan window; false stops any running scan now and only records when the
     * pause began.
     */
    private void scheduleScan(boolean io_BLE_unavailable) {
        scheduled = true;
        // If device does not have Bluetooth, don't schedule anything
        if(getBluetoothAdapter() == null)
            return;

        if(io_BLE_unavailable) {
            // For example, with nextScanTime 2500 ms away, this reposts itself after 1000, 1000
            // and 500 ms before going on.
            long timeToWait = nextScanTime - new Date().getTime();
            if(timeToWait > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scheduleScan(true);
                    }
                }, timeToWait > 1000 ? 1000 : timeToWait);
                return;
            }
            if(!scanning || pendingRestart) {
                if(getBluetoothAdapter().isEnabled()) {
                    // If the connector is already scanning, neither start runs, though the window
                    // timing below still proceeds.
                    if (!connector.isScanning()) {
                        pendingRestart = false;
                        if(scanRequested) {
                            startScanThread();
                        }
                        else {
                            // Without a standing request only the flag is set; nothing is queued
                            // on the scan thread.
                            scanning = true;
                        }
                    }
                    scanStartTime = new Date().getTime();
                }
            }
            // The window is measured from now, so the cycle keeps its rhythm even when Bluetooth
            // is off and no scan started.
            scanEndTime = new Date().getTime() + scanWindowMs;
            checkScanEnd();
        } else {
            if (scanning) {
                stopScanThread();
            }
            pauseStartTime = new Date().getTime();
        }
    }

    private synchronized void requestScan()
    {
        scanRequested = true;
        if(!scheduled)
        {
            scheduleScan(true);
        }
    }

    private synchronized void releaseScan()
    {
        scanRequested = false;
    }

    private void checkScanEnd() {
        long timeToWait = scanEndTime - new Date().getTime();
        if (timeToWait > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkScanEnd();
                }
            }, timeToWait > 1000 ? 1000 : timeToWait);
        } else {
            pauseScan();
        }
    }

    private void pauseScan()
    {
        if (scanning) {
            notifyListener();

            if(getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {
                stopScanThread();
                pauseStartTime = new Date().getTime();
            }
        }

        // Forces the next scheduleScan pass to restart the scan even if scanning is still set,
        // as it is when Bluetooth was off and no stop was asked for.
        pendingRestart = true;
        nextScanTime = new Date().getTime() + scanPauseMs;

        if(scanRequested) {
            scheduleScan(true);
        }
        else {
            // With no request left the cycle ends; clearing this flag and every posted runnable
            // lets the next startScan begin afresh.
            scheduled = false;
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void startScan() {
        if(!scanRequested)
            requestScan();
    }

    /**
     * Shortens only a wait already in progress. If the pause began at 10000 with nextScanTime
     * 10400 and the new pause is 200, the next scan moves to 10200. A longer value leaves the
     * current deadline alone and applies from the next cycle.
     */
    @Override
    public void setDurations(long scanWindow, long scanPause) {
        ThrottledScanner.scanWindowMs = scanWindow;
        ThrottledScanner.scanPauseMs = scanPause;
        long time = new Date().getTime();
        if(nextScanTime > time) {
            long newTime = pauseStartTime + scanPause;
            if(newTime < nextScanTime) {
                nextScanTime = newTime;
            }
        }
        if(scanEndTime > time) {
            long newTime = scanStartTime + scanWindow;
            if(newTime < scanEndTime) {
                scanEndTime = newTime;
            }
        }
    }

    @Override
    public void stopScan() {
        if (scanRequested) {
            releaseScan();
        }
    }

    @Override
    public void stopIfScanning() {
        // The inherited check calls the overridden isScanning, so it reads the request and
        // withdraws it through stopScan; the lines after it stop the radio and cancel polling.
        super.stopIfScanning();
        handler.removeCallbacksAndMessages(null);
        scheduleScan(false);
        // Reset after scheduleScan, which sets scheduled even on its stop path, so a later
        // startScan can begin a new cycle.
        scheduled = false;
    }

    @Override
    public boolean isScanning() {
        return scanRequested;
    }
}
