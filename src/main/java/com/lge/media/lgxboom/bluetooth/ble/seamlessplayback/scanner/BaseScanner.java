/*
 * Scans for Bluetooth LE speakers through one of two backends chosen by API level: the legacy
 * adapter callback on levels 18 to 20, and the BluetoothLeScanner on 21 and up. Each raw result
 * gets its own AsyncTask, which builds a SpeakerDevice and keeps it only if its name maps to a
 * model or its flags mark Seamless support. A kept device goes into the shared DetectionTracker,
 * and the result is then passed on to the BleConnector. Subclasses set the timing through
 * startScanThread, stopScanThread, flushResults and notifyListener; notifyListener turns the
 * collected detections into a DeviceList for the listener. Adapter, connector, tracker and scan
 * durations are static, so every instance shares them.
 */
package com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.DeviceList;
import com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.SpeakerDevice;
import com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.SpeakerModel;
import com.lge.media.lgxboom.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@TargetApi(18)
public abstract class BaseScanner implements ScanController {
    protected static final String TAG = "d";
    private static boolean debugLogging = false;
    /**
     * Scan window and pause in milliseconds. They are static, so a setDurations call on any
     * scanner changes them for all, and subclasses read them each time they schedule a step.
     */
    protected static long scanWindowMs = 850;
    protected static long scanPauseMs = 400;
    /**
     * Filled lazily by getBluetoothAdapter and then reused by every instance.
     */
    protected static BluetoothAdapter adapter;
    /**
     * Replaced by each constructor, so all scanners use the connector of the most recently built
     * one.
     */
    protected static com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.BleConnector connector;
    /**
     * Holds accepted devices between reports: processDevice adds to it from background tasks and
     * notifyListener drains it.
     */
    protected static com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.DetectionTracker dispatcher = new com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.DetectionTracker();
    /**
     * Starts and stops run in the order they were asked for, on one background thread shared by
     * all scanners.
     */
    private static final ExecutorService scanThread = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the start task clears it on the executor thread while callers read it on
     * their own threads.
     */
    protected volatile boolean scanning;
    protected Context context;
    protected SharedPreferences prefs;
    protected ScanResultListener listener;
    /**
     * Chosen once in the constructor and used for the whole life of the scanner.
     */
    private ScanBackend backend = null;

    public BaseScanner(Context context, ScanResultListener listener) {
        this.context = context;
        this.listener = listener;

        this.prefs = context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);

        // Levels 18 to 20 lack BluetoothLeScanner and get the legacy backend. Below 18,
        // construction fails with an error rather than returning a scanner that cannot scan.
        if (Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT < 21) {
            backend = new KitkatScanner();
        }
        else if (Build.VERSION.SDK_INT >= 21) {
            backend = new LollipopScanner();
        }
        else {
            if (debugLogging)
                Log.e(TAG, "Not permitted!!! Current API is not supported!!!");

            throw new UnsupportedClassVersionError("This class supports only API level 18 and higher.");
        }

        getBluetoothAdapter();
        connector = new com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.BleConnector(context);
    }


    /**
     * Runs on an AsyncTask thread. A name that maps to a SpeakerModel is enough; otherwise the
     * advertised flags must equal exactly 0x10, 0x20 or 0x30. For example, flags 0x20 with an
     * unknown name gets model code 2 and is kept, while 0x11 or 0 is logged and returns before the
     * tracker sees it.
     */
    private void processDevice(SpeakerDevice device) {
        /* Set the Model from the beacon device's string name */
        device.setModel(SpeakerModel.fromName(device.getName()));

        /* Not every speaker supports Seamless Play */
        if (null == device.getModel()) // We don't have a matching model based on name,
        {                                // so checking for generic Seamless Play support via advertising data
            int nFlag = device.getFlags();

            if (nFlag == 0x10 || nFlag == 0x20 || nFlag == 0x30)
            {
                // Not a registered model, but the Seamless BT profile is supported.
                device.setModelCode(2);
            } else {
                Logger.getInstance().logInfo(1, device.getName() + ", Seamless BT Profile not support.");
                return;
            }
        }

        dispatcher.addDetection(device);
    }

    @Override
    public void stopIfScanning() {
        if(isScanning()) {
            stopScan();
        }
    }

    @Override
    public boolean isScanning() {
        return scanning;
    }

    /**
     * Looks the adapter up through the application context on the first call and caches it in the
     * static field. Later calls return the cached value without querying the system service again.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        if (adapter == null) {
            BluetoothManager btManager =
                    (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = btManager.getAdapter();
        }

        return adapter;
    }

    protected void notifyListener() {
        // Runs on whichever thread calls it and hands the listener a new DeviceList built from
        // whatever drainDetections returns.
        listener.onScanEvent(new DeviceList(dispatcher.drainDetections()));
    }

    protected void flushResults() {
        backend.flushResults();
    }

    /**
     * Runs off the calling thread because the Kitkat backend can sleep for a second while
     * retrying. Scanning reads true from the request on, so a stop asked for before the start has
     * run is not skipped; a start failure sets it back to false and is only logged when
     * debugLogging is on.
     */
    protected void startScanThread() {
        scanning = true;
        scanThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    backend.startScan();
                    // The connector scan starts only after the backend start returns; if the
                    // backend throws, the connector is never started.
                    connector.startScan();
                } catch (Exception e) {
                    scanning = false;
                    if (debugLogging)
                        Log.e(TAG, "Failed to start le scan.", e);
                }
            }
        });
    }

    /**
     * The scanning flag is cleared at the request; both stops run after any start asked for
     * before them.
     */
    protected void stopScanThread() {
        scanning = false;
        scanThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the backend stop throws, the connector stop in the same block is skipped
                    // and the exception is only logged.
                    backend.stopScan();
                    connector.stopScan();
                } catch (Exception e) {
                    if (debugLogging)
                        Log.w("Internal Android exception scanning for beacons: ", e);
                }
            }
        });
    }

    public interface ScanResultListener {
        void onScanEvent(DeviceList deviceList);
    }

    /**
     * One task per raw result. execute runs doInBackground off the calling thread, and only the
     * first argument is read.
     */
    private class ScanResultTask extends AsyncTask<DeviceScanResult, Integer, Void> {
        protected Void processScans(DeviceScanResult... scanResults) {
            DeviceScanResult result = scanResults[0];
            SpeakerDevice speaker =
                    new SpeakerDevice(result.device, result.rssi, result.scanRecord);

            processDevice(speaker);
            // The connector is called even when processDevice rejected the device and returned
            // early.
            backend.handleResult(result);
            return null; // Always return null because we don't care about the results
        }

        @Override
        protected Void doInBackground(DeviceScanResult... params) {
            return processScans(params);
        }
    }

    /**
     * Carries one raw result from the scan callback to the task; scanRecord is null when the
     * Lollipop result had no scan record.
     */
    protected class DeviceScanResult {
        public BluetoothDevice device;
        public int rssi;
        public byte[] scanRecord;

        public DeviceScanResult(BluetoothDevice d, int r, byte[] sr) {
            device = d;
            rssi = r;
            scanRecord = sr;
        }
    }

    /**
     * Hides the API-level difference. startScan may throw so that startScanThread can clear the
     * scanning flag on failure.
     */
    interface ScanBackend {
        void startScan() throws Exception;

        void handleResult(DeviceScanResult scanResult);

        void stopScan();

        void flushResults();
    }

    @TargetApi(21)
    class LollipopScanner implements ScanBackend {
        /**
         * One callback instance per backend, so stop and flush refer to the same registration that
         * startScan made.
         */
        ScanCallback callback = null;
        ScanSettings settings = null;

        public LollipopScanner() {
            callback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Results stronger than -15 dBm are dropped: for example, -10 is ignored while
                    // -60 goes on.
                    if(result.getRssi() > -15)
                        return;

                    DeviceScanResult scanResult =
                            new DeviceScanResult(result.getDevice(), result.getRssi(),
                                    result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
                    new ScanResultTask().execute(scanResult);
                }
            };
            // A report delay of 0 delivers each result at once instead of in batches; low latency
            // mode uses the highest scan duty cycle.
            settings = new ScanSettings.Builder().setReportDelay(0).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            if (debugLogging)
                Log.i(TAG, "Bluetooth Le scan Lollipop version.");
        }

        @Override
        public void startScan() {
            BluetoothLeScanner scanner = getBluetoothAdapter().getBluetoothLeScanner();
            // getBluetoothLeScanner returns null while Bluetooth is off, in which case the start
            // does nothing and throws nothing. A null filter list matches every advertiser.
            if(scanner != null)
                scanner.startScan(null, settings, getCallback());
        }

        @Override
        public void handleResult(DeviceScanResult scanResult)
        {
            connector.onDeviceFound(scanResult.device, getCallback());
        }

        @Override
        public void stopScan() {
            BluetoothLeScanner scanner = getBluetoothAdapter().getBluetoothLeScanner();
            if(scanner != null)
                scanner.stopScan(getCallback());
        }

        @Override
        public void flushResults() {
            if(getBluetoothAdapter() != null && getBluetoothAdapter().getBluetoothLeScanner() != null)
                getBluetoothAdapter().getBluetoothLeScanner().flushPendingScanResults(getCallback());
        }

        public ScanCallback getCallback() {
            return callback;
        }
    }

    class KitkatScanner implements ScanBackend {
        BluetoothAdapter.LeScanCallback callback = null;

        public KitkatScanner() {
            callback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if(rssi > -15)
                        return;
                    // Only this legacy path checks the seamless_play.enabled preference; when it
                    // is false or unset, every result is dropped here.
                    if(!prefs.getBoolean("seamless_play.enabled", false))
                        return;

                    DeviceScanResult result = new DeviceScanResult(device, rssi, scanRecord);
                    new ScanResultTask().execute(result);
                }
            };
            if (debugLogging)
                Log.i(TAG, "Bluetooth Le scan Kitkat version.");
        }

        @Override
        public void startScan() throws Exception {
            // Tries once; on failure it stops the callback, waits one second and tries once more.
            // A second failure throws, which startScanThread catches to reset the scanning flag.
            // The sleep runs on the shared scan thread, so any stop queued behind it waits too.
            if(getBluetoothAdapter().startLeScan(getCallback())) {
                if (debugLogging)
                    Log.i(TAG, "Bluetooth Le scan started (Kitkat)");
            }
            else {
                if (debugLogging)
                    Log.w(TAG, "Failed to start Bluetooth Le scan. Retry... (Kitkat)");
                getBluetoothAdapter().stopLeScan(getCallback());
                TimeUnit.SECONDS.sleep(1);
                if(getBluetoothAdapter().startLeScan(getCallback())) {
                    if (debugLogging)
                        Log.i(TAG, "Bluetooth Le scan started (Kitkat)");
                }
                else {
                    throw new Exception("Failed to start Bluetooth Le scan (Kitkat)");
                }
            }

        }

        @Override
        public void handleResult(DeviceScanResult scanResult)
        {
            connector.onDeviceFound(scanResult.device, getCallback());
        }

        @Override
        public void stopScan() {
            getBluetoothAdapter().stopLeScan(getCallback());
            if (debugLogging)
                Log.i(TAG, "Bluetooth Le scan stopped (Kitkat)");
        }

        /**
         * Nothing to flush, because the legacy API delivers each result straight to the callback.
         */
        @Override
        public void flushResults() {

        }

        public BluetoothAdapter.LeScanCallback getCallback() {
            return callback;
        }
    }
}
