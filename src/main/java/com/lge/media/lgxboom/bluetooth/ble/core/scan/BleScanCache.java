/*
 * Runs one BLE scan at a time and collects the results in a map keyed by device address. startScan
 * clears the map, creates a ScanController with this object as its DeviceFoundListener, starts
 * scanning and sets up the timed stop. Each onDeviceFound passes the event on to storeDevice,
 * which merges repeated sightings of a device into one BleScanResult. onScanTimeout stops scanning
 * and hands the whole map to the BleScanListener. stopScan and release can also end the scan
 * early.
 */
package com.lge.media.lgxboom.bluetooth.ble.core.scan;

import io.reactivex.Observable;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import io.reactivex.functions.Consumer;

import io.reactivex.observers.DisposableObserver;

import android.bluetooth.BluetoothAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The BleScanCache class controls BLE discovery and collects the devices found.
 *
 */

public class BleScanCache implements DeviceFoundListener{
    public static final String TAG = "a";

    private Disposable scanTimeoutSubscription;
    private CompositeDisposable disposables;
    private BleScanListener scanFinishedListener;
    private ScanController scanController;

    /**
     * The same map instance is handed to onScanFinished rather than a copy, so a listener that
     * keeps the reference will see it emptied by the next startScan.
     */
    private final Map<String, BleScanResult> discoveredDevices;
    /**
     * Ten seconds; startScan always passes this value, and this class has no setter for it.
     */
    private long scanDurationMillis = 10000L;

    public BleScanCache() {
        discoveredDevices = new ConcurrentHashMap<>();
        disposables = new CompositeDisposable();

    }

    public void release() {
        stopScan();
        disposables.clear();
        disposables.dispose();
    }

    /**
     * Schedules a stopScan call after the given delay
     *
     * @param delayMillis Milliseconds to scan
     */
    public void startTimedScan(long delayMillis) {
        // The chain built from Observable gets delayMillis and ends in onScanTimeout. It is kept in
        // scanTimeoutSubscription so that stopScan can pass it to disposables.b; any earlier chain
        // is passed over first, before the field is overwritten.
        if (scanTimeoutSubscription != null)
            disposables.remove(scanTimeoutSubscription);

        scanTimeoutSubscription = Observable
                .timer(delayMillis, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<Long>) this::onScanTimeout);

        disposables.add(scanTimeoutSubscription);
    }

    private void onScanTimeout(Long aLong) {
        // Scanning stops before the listener is called. With no listener set, the results stay in
        // the map until the next startScan clears it.
        stopScan();

        if (scanFinishedListener != null)
            scanFinishedListener.onScanFinished(discoveredDevices);
    }

    /**
     * Sets the callback that will deliver scan results
     *
     * @param scanFinishedListener
     */
    public void setScanFinishedListener(BleScanListener scanFinishedListener) {
        this.scanFinishedListener = scanFinishedListener;
    }

    /**
     * Removes the callback used to deliver scan results
     */
    public void clearScanFinishedListener() {
        this.scanFinishedListener = null;
    }

    /**
     * Launches BLE discovery
     */
    public boolean startScan() {
        // With no adapter or Bluetooth turned off, this returns false and leaves the map and the
        // controller untouched.
        if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            stopScan();
            createScanController();
            // The map is cleared before scanning starts, so devices from an earlier scan never
            // appear in this scan's results.
            discoveredDevices.clear();
            scanController.startScan();
            startTimedScan(scanDurationMillis);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops a previously launched BLE discovery
     */
    public void stopScan() {

        // isScanning is false when no LE scanner was available at start, and then there is nothing
        // to stop.
        if (scanController != null && scanController.isScanning()) {
            scanController.stopScan();

        }
        // The controller is dropped in every case, and startScan creates a fresh one.
        scanController = null;

        if (scanTimeoutSubscription != null)
            disposables.remove(scanTimeoutSubscription);
    }

    private void createScanController(){
        scanController = new ScanController(this);
    }

    /**
     * Callback method to be called when a device is found as a result of a BLE scan.
     *
     * @param scanEvent Scan event
     */
    @Override
    public void onDeviceFound(final ScanEvent scanEvent) {
        // storeDevice is called from an Observable chain built for each event instead of directly in the
        // scan callback, and each chain is held in disposables until it terminates.
        DisposableObserver<ScanEvent> observer = new DisposableObserver<ScanEvent>() {
            @Override
            public void onNext(ScanEvent se) {
                storeDevice(se);
            }

            @Override
            public void onError(Throwable e) {
                disposables.delete(this);
            }

            @Override
            public void onComplete() {
                disposables.delete(this);
            }
        };
        disposables.add(observer);
        Observable
                .just(scanEvent)
                .observeOn(io.reactivex.schedulers.Schedulers.computation())
                .subscribe(observer);
    }

    /**
     * Creates or updates the BleScanResult object of a device found in the BLE scan.
     *
     * @param scanEvent
     */
    private void storeDevice(ScanEvent scanEvent) {
        // Devices without a name or an address are skipped, so unnamed advertisers never show up
        // in the results.
        if (scanEvent.device != null && scanEvent.device.getName() != null && scanEvent.device.getAddress() != null) {
            // The lock makes the lookup and the insert a single step across storeDevice calls;
            // ConcurrentHashMap alone would not stop two first sightings of the same address from
            // both creating an entry.
            synchronized (discoveredDevices) {
                BleScanResult scanResult = discoveredDevices.get(scanEvent.device.getAddress());
                if (scanResult == null) {
                    scanResult = new BleScanResult(scanEvent.device, scanEvent.rssi, scanEvent.scanRecord);
                    discoveredDevices.put(scanEvent.device.getAddress(), scanResult);
                } else {

                    // A repeat sighting updates the existing object in place, so the RSSI and
                    // decoded values reflect the latest packet.
                    scanResult.setRssi(scanEvent.rssi);
                    scanResult.updateAdvertisement(scanEvent.scanRecord);
                    discoveredDevices.put(scanEvent.device.getAddress(), scanResult);
                }
            }
        }

    }
}
