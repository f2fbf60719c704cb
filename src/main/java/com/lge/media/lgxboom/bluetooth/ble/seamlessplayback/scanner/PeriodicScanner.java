/*
 * Keeps one continuous scan running from startScan to stopScan and paces its results with a
 * Handler. Starting queues two self-repeating messages: one flushes pending platform results, and
 * the other hands collected devices to the listener. Each recurs every window plus pause. With the
 * defaults of 850 and 400, flushes fall at 850, 2100 and 3350 ms, and reports at 1250, 2500 and
 * 3750 ms.
 */
package com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.scanner;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class PeriodicScanner extends BaseScanner  {
    public static final String TAG2 = "a";
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the
     * constructing thread and its messages run there.
     */
    private ScanHandler scanHandler = new ScanHandler(this);

    public PeriodicScanner(Context context, ScanResultListener listener) {
        super(context, listener);
    }

    static class ScanHandler extends Handler
    {
        private static final int MSG_START_SCAN = 1;
        private static final int MSG_STOP_SCAN = 2;
        /**
         * Held weakly so queued messages do not keep the scanner alive. Once the scanner is
         * collected, a message returns without rescheduling, which ends the cycle.
         */
        private WeakReference<PeriodicScanner> owner;

        public ScanHandler(PeriodicScanner owner)
        {
            this.owner = new WeakReference<PeriodicScanner>(owner);
        }

        public void scheduleMessages()
        {
            sendEmptyMessageDelayed(MSG_START_SCAN, scanWindowMs);
            sendEmptyMessageDelayed(MSG_STOP_SCAN, scanWindowMs + scanPauseMs);
        }

        public void cancelMessages()
        {
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message msg)
        {
            PeriodicScanner parent = owner.get();
            if (parent == null)
                return;
            switch (msg.what) {
                case MSG_START_SCAN:
                    parent.flushResults();
                    // The period is read each time, so a setDurations call takes effect from the
                    // next reschedule.
                    sendEmptyMessageDelayed(MSG_START_SCAN, scanWindowMs + scanPauseMs);
                    break;
                case MSG_STOP_SCAN:
                    parent.notifyListener();
                    sendEmptyMessageDelayed(MSG_STOP_SCAN, scanWindowMs + scanPauseMs);
                    break;
            }
        }
    }

    @Override
    public void startScan() {
        // Pending messages also mark a scan that has already been started, even one whose start
        // failed on the background thread and cleared scanning again.
        if(!scanning && !scanHandler.hasMessages(ScanHandler.MSG_START_SCAN)
                && getBluetoothAdapter().isEnabled()) {
            startScanThread();
            scanHandler.scheduleMessages();
        }
    }

    @Override
    public void setDurations(long scanWindow, long scanPause) {
        scanWindowMs = scanWindow;
        scanPauseMs = scanPause;
    }

    @Override
    public void stopScan() {
        if(scanning)
            stopScanThread();
        // Removes all messages even when scanning was already false, so the schedule of a failed
        // start is ended too.
        scanHandler.cancelMessages();
    }
}
